<#import "aiResult.ftl" as r>
<@r.summary d=.data_model scored=true withEval=true withGroup=true withTotal=true/>

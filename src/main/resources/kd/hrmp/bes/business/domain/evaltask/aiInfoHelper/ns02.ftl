<#import "aiResult.ftl" as r>
<@r.summary d=.data_model scored=false withEval=true withGroup=true withTotal=false/>

<#import "aiResult.ftl" as r>
<@r.summary d=evalObjectResult scored=true withEval=true withGroup=false withTotal=true/>

<#import "aiResult.ftl" as r>
<@r.summary d=evalObjectResult scored=false withEval=false withGroup=true withTotal=true/>

<#import "aiResult.ftl" as r>
<@r.summary d=evalObjectResult scored=false withEval=true withGroup=false withTotal=true/>

<#import "aiResult.ftl" as r>
<@r.summary d=evalObjectResult scored=true withEval=false withGroup=false withTotal=true/>

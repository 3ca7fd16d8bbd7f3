<#-- Shared parts of the result-summary templates: d is one evaluation content's result. -->
<#macro summary d scored withEval withGroup withTotal>
评估任务：${d.evalTaskName!}（评估场景：${d.evalscen!}）
评估内容：${d.evalContentName!}（<#if scored>打分<#else>不打分</#if>）
评估对象：<#if (d.evalObjType!"") == "20">组织<#else>人员</#if>共${d.evalObjCount!0}个：${d.evalObjNames!}
指标共${d.indicatorCount!0}个<#if withGroup>，指标分组${d.evalGroupCount!0}个</#if>
<#if withEval>
评价人共${d.evaluatorCount!0}人，评价主体${d.evaluatorZTCount!0}个：${d.evaluatorZTInfo!}
</#if>
<#if scored || withTotal>
满分${d.totalScore!0}，平均分${d.avgScore!}，最高分${d.maxScoreInAll!}，最低分${d.minScoreInAll!}
各对象总得分：${d.evalObjTotalScore!}
</#if>
指标设置：
<#list d.evalGroupInfo![] as g>
<#if withGroup>
【${groupName(g.groupName!)}】${g.groupdescription!}
</#if>
<#list g.evalIndicatorInfo![] as i>
- ${i.indicatorname!}（类型${i.indicatortype!}，权重${i.weight!}<#if (i.indicatorminmax!"") != "">，取值${i.indicatorminmax}</#if><#if (i.indicatorOptionStr!"") != "">，选项：${i.indicatorOptionStr}</#if>）${i.indicatordescription!}
</#list>
</#list>
评估结果：
<#list d.evalObjectPersonResult![] as o>
<@object name=(o.perName!) total=(o.totalScore!) groups=o.groups![] scored=scored withEval=withEval withGroup=withGroup/>
</#list>
<#list d.evalObjectObjResult![] as o>
<@object name=(o.orgName!) + "（" + (o.orgNumber!) + "）" total=(o.totalScore!) groups=o.groups![] scored=scored withEval=withEval withGroup=withGroup/>
</#list>
</#macro>

<#macro object name total groups scored withEval withGroup>
${name}<#if scored>：总分${total}</#if>
<#list groups as g>
<#if withGroup>
  【${groupName(g.groupName!)}】<#if scored && (g.groupScoreInfo!"") != "">得分${g.groupScoreInfo}</#if>
</#if>
<#list g.indicatorScores![] as i>
  - ${i.indicatorName!}<#if scored && i.indicatorScore??>：得分${i.indicatorScore}</#if><#if withEval && (i.indicatorResultInfo!"") != "">；${i.indicatorResultInfo}</#if><#if i.indicatorReason??>；${i.indicatorReason}</#if><#if i.shortAnswer??>；${i.shortAnswer}</#if>
<#list i.evalIndicatorOption![] as p>
    选项${p.optname!}：${p.optvotes!}票（${p.optratio!}%）<#if withEval && (p.indicatorOptionStr!"") != "">，${p.indicatorOptionStr}</#if>；${p.indicatorReason!}
</#list>
</#list>
</#list>
</#macro>

<#function groupName name>
<#return (name == "indicatorHaveNoGroup")?then("未分组指标", name)>
</#function>

/*
 * Tests EvalTaskAIDomainServiceImpl.queryEvalScoreResult and groupSort against in-memory
 * HRBaseServiceHelper data. setUp clears the store and runs seed, which writes one task with its
 * content entries, evaluator sub-tasks with answers, evaluator tracking rows and per-object result
 * rows. Each test may first rewrite part of that data, for example switching the content to
 * organisation objects or deleting results. It then queries content 2001 and checks the summary
 * strings, rankings and the per-group, per-indicator and per-option breakdowns of the returned
 * DTO. The row and rows helpers build untyped DynamicObjects from alternating name/value pairs and
 * shape every record.
 */
package kd.hrmp.bes.business.domain.evaltask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalGroupScoreAi;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalIndicatorOptionResultAi;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalIndicatorResultAi;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalObjectOrgResultInfoAi;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalObjectPersonResultInfoAi;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalObjectResultDtoAi;
import kd.hrmp.bes.common.enums.EvalModeEnum;

public class EvalTaskAIDomainServiceImplTest {

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearAll();
        // Reseeding after the clear gives each test a fresh copy, so tests that edit the task or
        // its results don't affect each other.
        seed();
    }

    /** A real-name task 1001 with a scored person content 2001 (two people, two evaluators of body 上级, results submitted)
     *  and a non-scored person content 2002 without evaluator bodies, groups or total area. */
    public static void seed() {
        // Both evaluator rows 81 and 82 share this body (id 9), which is why the body count in the
        // summary is 1.
        DynamicObject boss = row("id", 9L, "name", "上级");
        // Indicators 52 and 53 carry group 0 and end up in the pseudo-group indicatorHaveNoGroup.
        // 张三 and 李四 both have a number but differ in perdatasource ("1" vs "2"), and only 张三 is
        // shown with his 工号.
        DynamicObject scored = row("id", 2001L, "evaledobjtype", "10", "indicatorevaltype", "20", "contentname", "领导力",
                "scoreaccuracy", 2, "carrytype", "10", "evalmainbody", "10", "score", 100,
                "areasubentry", rows(row("id", 31L, "areaname", "记分区", "seq", 1, "acode", "A1"),
                        row("id", 32L, "areaname", "总评区", "seq", 2, "acode", "A2")),
                "groupsubentry", rows(row("id", 41L, "groupname", "能力", "groupdescription", "能力指标", "groupareaseq", 1, "groupareacode", "A1")),
                "indicatorsubentry", rows(
                        row("id", 51L, "indicatorname", "沟通", "indicatortype", "C", "group", 41L, "area", 31L, "minimum", 0, "maximum", 100,
                                "weight", 60, "indicgroupseq", 1, "indicatorbase", row("id", 1L, "number", "IND-1")),
                        row("id", 52L, "indicatorname", "协作", "indicatortype", "C", "group", 0L, "area", 31L, "weight", 40, "indicgroupseq", 2),
                        row("id", 53L, "indicatorname", "总体评价", "indicatortype", "A", "group", 0L, "area", 32L, "indicgroupseq", 1)),
                "optsubentry", rows(row("id", 62L, "indicator", 53L, "optname", "良好", "optsindicaseq", 2),
                        row("id", 61L, "indicator", 53L, "optname", "优秀", "optsindicaseq", 1)),
                "objinfopersubentry", rows(row("id", 71L, "pername", "张三", "pernumber", "001", "perdatasource", "1"),
                        row("id", 72L, "pername", "李四", "pernumber", "002", "perdatasource", "2")),
                "evaluatorrealsubentry", rows(
                        row("id", 81L, "evalbody", boss, "evalbodyweightreal", 100, "inevaluator", rows(row("fbasedataid", row("id", 901L)))),
                        row("id", 82L, "evalbody", boss, "evalbodyweightreal", 100, "inevaluator", rows(row("fbasedataid", row("id", 902L))))));
        DynamicObject noScore = row("id", 2002L, "evaledobjtype", "10", "indicatorevaltype", "10", "contentname", "满意度",
                "scoreaccuracy", 2, "carrytype", "10", "evalmainbody", "20",
                "areasubentry", rows(row("id", 33L, "areaname", "评价区", "seq", 1, "acode", "A3")),
                "indicatorsubentry", rows(row("id", 54L, "indicatorname", "是否满意", "indicatortype", "A", "group", 0L, "area", 33L, "indicgroupseq", 1)),
                "optsubentry", rows(row("id", 63L, "indicator", 54L, "optname", "是", "optsindicaseq", 1)),
                "objinfopersubentry", rows(row("id", 73L, "pername", "王五", "perdatasource", "2")));
        new HRBaseServiceHelper("bes_evaltask").saveOne(row("id", 1001L, "name", "2024年度评估", "realorcryptonym", "1",
                "evalscen", row("id", 5L, "name", "年度"), "contententryentity", rows(scored, noScore)));

        // 张三 (71) is answered by evaluators 81 and 82, 李四 (72) only by 81. 张三's answers for
        // indicator 51, 80 and 90, average to the 85 shown per body, and only evaluator 81's
        // answers carry reasons.
        save("bes_evalsubtask",
                row("taskcontentid", 2001L, "objinfoperentryid", 71L, "evaluatorrealentryid", 81L, "taskstatus", "C", "entryentity", rows(
                        answer(51L, "C", "numerical", 80, "reason", "表达清楚"), answer(52L, "C", "numerical", 90),
                        answer(53L, "A", "singlechoice", "1", "reason", "很好"))),
                row("taskcontentid", 2001L, "objinfoperentryid", 71L, "evaluatorrealentryid", 82L, "taskstatus", "C", "entryentity", rows(
                        answer(51L, "C", "numerical", 90), answer(52L, "C", "numerical", 70), answer(53L, "A", "singlechoice", "2"))),
                row("taskcontentid", 2001L, "objinfoperentryid", 72L, "evaluatorrealentryid", 81L, "taskstatus", "C", "entryentity", rows(
                        answer(51L, "C", "numerical", 60), answer(52L, "C", "numerical", 60), answer(53L, "A", "singlechoice", "2"))),
                row("taskcontentid", 2002L, "objinfoperentryid", 73L, "taskstatus", "C", "entryentity", rows(
                        answer(54L, "A", "singlechoice", "1", "reason", "服务好"))));
        // Content 2001 has three tracking rows, one of them with removemark "1".
        save("bes_trackevaluatorreal", row("evaltask", 1001L, "taskcontentid", 2001L, "removemark", "0"),
                row("evaltask", 1001L, "taskcontentid", 2001L, "removemark", "0"),
                row("evaltask", 1001L, "taskcontentid", 2001L, "removemark", "1"));
        // Result rows hold the already aggregated totals, group scores and option ratios that the
        // service reports; ratios are fractions, so 0.5 is shown as 50.00.
        save("bes_trackevalobjper",
                result(2001L, 71L, "张三", "001", "1", "83", rows(score(51L, "85"), score(52L, "80")), rows(row("groupentryid", 41L, "groupscore", 51)),
                        rows(option(53L, "优秀", 61L, "0.5", 1), option(53L, "良好", 62L, "0.5", 1))),
                result(2001L, 72L, "李四", "002", "2", "60", rows(score(51L, "60"), score(52L, "60")), rows(row("groupentryid", 41L, "groupscore", 36)),
                        rows(option(53L, "优秀", 61L, "0", 0), option(53L, "良好", 62L, "1", 1))),
                result(2002L, 73L, "王五", "", "2", "0", rows(), rows(), rows(option(54L, "是", 63L, "1", 1))));
    }

    @Test
    void queryEvalScoreResultSummarisesScoredContent() {
        // 9999 matches no content of task 1001 and yields no DTO, so only one result comes back.
        List<EvalObjectResultDtoAi> results = new EvalTaskAIDomainServiceImpl().queryEvalScoreResult(1001L, Arrays.asList(2001L, 9999L));

        assertEquals(1, results.size());
        EvalObjectResultDtoAi dto = results.get(0);
        assertEquals(EvalModeEnum.SCORE_WITH_EVAL_AND_IND_GROUP, dto.getEvaModeType());
        assertEquals("年度", dto.getEvalscen());
        // Three indicators, one real group and two objects; the 工号 suffix appears for 张三 only.
        assertEquals("3/1/2/张三（工号001）,李四", dto.getIndicatorCount() + "/" + dto.getEvalGroupCount() + "/" + dto.getEvalObjCount() + "/" + dto.getEvalObjNames());
        assertEquals("2/1/上级（权重100.00%）", dto.getEvaluatorCount() + "/" + dto.getEvaluatorZTCount() + "/" + dto.getEvaluatorZTInfo());
        // The average is (83 + 60) / 2 = 71.50, and the maximum and minimum come from the two
        // total scores, all at scoreaccuracy 2.
        assertEquals("71.50/83.00/60.00", dto.getAvgScore() + "/" + dto.getMaxScoreInAll() + "/" + dto.getMinScoreInAll());
        assertEquals("张三（工号001）:83.00（排名1）、李四:60.00（排名2）", dto.getEvalObjTotalScore());

        // The first group is the ungrouped one: 协作 has weight 40, and 总体评价, which has no weight,
        // is shown as 空.
        assertEquals("40.00,空", dto.getEvalGroupInfo().get(0).getEvalIndicatorInfo().stream().map(i -> i.getWeight()).collect(Collectors.joining(",")));

        EvalObjectPersonResultInfoAi zhang = dto.getEvalObjectPersonResult().get(0);
        assertEquals(new BigDecimal("83"), zhang.getTotalScore());
        assertEquals(Arrays.asList("indicatorHaveNoGroup", "能力"), groupNames(zhang.getGroups()));
        EvalGroupScoreAi ability = zhang.getGroups().get(1);
        // Group score 51 comes from the result row and is formatted to two decimals.
        assertEquals("51.00", ability.getGroupScoreInfo());
        EvalIndicatorResultAi talk = ability.getIndicatorScores().get(0);
        // The per-body text 上级评分85.00 matches the mean of the two 上级 answers, 80 and 90; the
        // indicator number comes from indicatorbase.
        assertEquals("沟通/IND-1/85.00/上级评分85.00", talk.getIndicatorName() + "/" + talk.getIndicatorNumber() + "/" + talk.getIndicatorScore() + "/" + talk.getIndicatorResultInfo());
        // Only evaluator 81 gave a reason for this indicator, so the count is 1.
        assertEquals("共1位评价者填写了评价原因，分别为：1): 表达清楚；", talk.getIndicatorReason());

        List<EvalIndicatorResultAi> ungrouped = zhang.getGroups().get(0).getIndicatorScores();
        // A choice indicator has no score, so its score is null.
        assertEquals("协作 80.00,总体评价 null", ungrouped.stream().map(i -> i.getIndicatorName() + " " + i.getIndicatorScore()).collect(Collectors.joining(",")));
        EvalIndicatorOptionResultAi best = ungrouped.get(1).getEvalIndicatorOption().get(0);
        // 优秀 is the option with optsindicaseq 1; its ratio 0.5 becomes 50.00, and its single vote
        // is credited to body 上级.
        assertEquals("优秀/1/50.00/上级票数1", best.getOptname() + "/" + best.getOptvotes() + "/" + best.getOptratio() + "/" + best.getIndicatorOptionStr());
        // The reason 很好 was given with evaluator 81's answer "1", the only answer on indicator 53
        // that has a reason.
        assertEquals("共1位评价者对该选项填写了评价原因，分别为：1): 很好；", best.getIndicatorReason());
    }

    @Test
    void groupSortPutsUngroupedIndicatorsFirst() {
        EvalTaskAIDomainServiceImpl service = new EvalTaskAIDomainServiceImpl();
        EvalObjectResultDtoAi dto = service.queryEvalScoreResult(1001L, Collections.singletonList(2001L)).get(0);
        // Only the group lists are reversed, not the indicators inside each group, so the
        // indicator order checked below is the one the query produced.
        Collections.reverse(dto.getEvalGroupInfo());
        dto.getEvalObjectPersonResult().forEach(p -> Collections.reverse(p.getGroups()));

        service.groupSort(dto);

        assertEquals("indicatorHaveNoGroup", dto.getEvalGroupInfo().get(0).getGroupName());
        // 协作 comes first although its indicgroupseq is 2 and 总体评价's is 1; they sit in areas with
        // seq 1 and 2 respectively.
        assertEquals(Arrays.asList("协作", "总体评价"), dto.getEvalGroupInfo().get(0).getEvalIndicatorInfo().stream()
                .map(i -> i.getIndicatorname()).collect(Collectors.toList()));
        for (EvalObjectPersonResultInfoAi person : dto.getEvalObjectPersonResult()) {
            assertEquals(Arrays.asList("indicatorHaveNoGroup", "能力"), groupNames(person.getGroups()));
        }
    }

    @Test
    void organisationContentJoinsResultsByNumber() {
        DynamicObject task = new HRBaseServiceHelper("bes_evaltask").queryOne(1001L);
        DynamicObject content = task.getDynamicObjectCollection("contententryentity").get(0);
        // Type "20" with org entries makes the content evaluate organisations; 75 and 76 are both
        // listed, but only 75 gets a result row below.
        content.set("evaledobjtype", "20");
        content.set("objinfoorgsubentry", rows(row("id", 75L, "orgname", "研发部", "orgnumber", "D01"), row("id", 76L, "orgname", "财务部", "orgnumber", "D02")));
        new HRBaseServiceHelper("bes_evaltask").saveOne(task);
        for (DynamicObject sub : HRBaseServiceHelper.all("bes_evalsubtask")) {
            // 张三's sub-tasks move to org 75 and 李四's to 76, so 75's answers for indicator 51 are
            // 80 and 90.
            sub.set("objinfoorgentryid", sub.getLong("objinfoperentryid") == 71L ? 75L : 76L);
            new HRBaseServiceHelper("bes_evalsubtask").saveOne(sub);
        }
        // Person fields are blanked and the org name, number and entry id are set instead; this
        // row stores 75 as the weightedavgscore for indicator 51.
        DynamicObject org = result(2001L, 0L, "", "", "", "70", rows(score(51L, "75")), rows(), rows());
        org.set("orgname", "研发部");
        org.set("orgnumber", "D01");
        org.set("objinfoorgentryid", 75L);
        save("bes_trackevalobjorg", org);

        EvalObjectResultDtoAi dto = new EvalTaskAIDomainServiceImpl().queryEvalScoreResult(1001L, Collections.singletonList(2001L)).get(0);

        // Names come from the content's org entries, including 财务部, which has no result, while the
        // result list holds only 研发部.
        assertEquals("研发部,财务部", dto.getEvalObjNames());
        EvalObjectOrgResultInfoAi rd = dto.getEvalObjectObjResult().get(0);
        assertEquals(1, dto.getEvalObjectObjResult().size());
        // The org number D01 is not appended to the name, unlike 张三's 工号.
        assertEquals("研发部:70.00（排名1）", dto.getEvalObjTotalScore());
        // A single result gives 70.00 as the average, maximum and minimum.
        assertEquals("70.00/70.00/70.00", dto.getAvgScore() + "/" + dto.getMaxScoreInAll() + "/" + dto.getMinScoreInAll());
        // The body text shows 85.00, the mean of org 75's sub-task answers 80 and 90, not the 75
        // stored on the org result row.
        assertEquals("上级评分85.00", rd.getGroups().get(1).getIndicatorScores().get(0).getIndicatorResultInfo());
    }

    @Test
    void personContentWithoutFinishedResultsGivesZeroSummary() {
        // With every result for 2001 removed, the summary falls back to zeros instead of failing
        // on an empty set.
        new HRBaseServiceHelper("bes_trackevalobjper").deleteByFilter(new QFilter[]{new QFilter("taskcontentid", "=", 2001L)});

        EvalObjectResultDtoAi dto = new EvalTaskAIDomainServiceImpl().queryEvalScoreResult(1001L, Collections.singletonList(2001L)).get(0);

        assertEquals("0.00/0.00/0.00", dto.getAvgScore() + "/" + dto.getMaxScoreInAll() + "/" + dto.getMinScoreInAll());
    }

    @Test
    void organisationContentWithoutFinishedResultsGivesZeroSummary() {
        DynamicObject task = new HRBaseServiceHelper("bes_evaltask").queryOne(1001L);
        DynamicObject content = task.getDynamicObjectCollection("contententryentity").get(0);
        content.set("evaledobjtype", "20");
        content.set("objinfoorgsubentry", rows(row("id", 75L, "orgname", "研发部", "orgnumber", "D01")));
        new HRBaseServiceHelper("bes_evaltask").saveOne(task);

        // The single org 75 has no bes_trackevalobjorg row at all.
        EvalObjectResultDtoAi dto = new EvalTaskAIDomainServiceImpl().queryEvalScoreResult(1001L, Collections.singletonList(2001L)).get(0);

        assertEquals("0.00/0.00/0.00", dto.getAvgScore() + "/" + dto.getMaxScoreInAll() + "/" + dto.getMinScoreInAll());
    }

    @Test
    void bodyWithoutSubTaskIsLeftOutOfIndicatorResult() {
        DynamicObject task = new HRBaseServiceHelper("bes_evaltask").queryOne(1001L);
        // Entry 83, with body 同级, has no sub-tasks, so the body text still names only 上级.
        task.getDynamicObjectCollection("contententryentity").get(0).getDynamicObjectCollection("evaluatorrealsubentry")
                .add(row("id", 83L, "evalbody", row("id", 10L, "name", "同级"), "evalbodyweightreal", 100));
        new HRBaseServiceHelper("bes_evaltask").saveOne(task);

        EvalObjectResultDtoAi dto = new EvalTaskAIDomainServiceImpl().queryEvalScoreResult(1001L, Collections.singletonList(2001L)).get(0);

        assertEquals("上级评分85.00", dto.getEvalObjectPersonResult().get(0).getGroups().get(1).getIndicatorScores().get(0).getIndicatorResultInfo());
    }

    @Test
    void groupScoreWithMoreDecimalsIsRoundedToPrecision() {
        for (DynamicObject res : HRBaseServiceHelper.all("bes_trackevalobjper")) {
            // 50.995 at scoreaccuracy 2 is expected as 51.00; truncating would give 50.99.
            res.getDynamicObjectCollection("groupscoreentry").forEach(g -> g.set("groupscore", new BigDecimal("50.995")));
            new HRBaseServiceHelper("bes_trackevalobjper").saveOne(res);
        }

        EvalObjectResultDtoAi dto = new EvalTaskAIDomainServiceImpl().queryEvalScoreResult(1001L, Collections.singletonList(2001L)).get(0);

        assertEquals("51.00", dto.getEvalObjectPersonResult().get(0).getGroups().get(1).getGroupScoreInfo());
    }

    private static List<String> groupNames(List<EvalGroupScoreAi> groups) {
        return groups.stream().map(EvalGroupScoreAi::getGroupName).collect(Collectors.toList());
    }

    /**
     * Every result row is tied to task 1001 with removemark "0" and evalstatus "B"; callers vary
     * only the content, object, totals and the three sub-entries.
     */
    private static DynamicObject result(Long contentId, Long objId, String name, String number, String source, String total,
                                        DynamicObjectCollection scores, DynamicObjectCollection groupScores, DynamicObjectCollection options) {
        return row("evaltask", 1001L, "taskcontentid", contentId, "removemark", "0", "evalstatus", "B", "objinfoperentryid", objId,
                "pername", name, "pernumber", number, "perdatasource", source, "totalscore", new BigDecimal(total),
                "scoreentry", scores, "groupscoreentry", groupScores, "noscoreentry", options);
    }

    private static DynamicObject score(Long indicatorId, String score) {
        // weightedavgscore is what the DTO reports as the indicator score, for example 85 for 张三's
        // 沟通.
        return row("scoreevalindientryid", indicatorId, "weightedavgscore", new BigDecimal(score));
    }

    private static DynamicObject option(Long indicatorId, String name, Long optionId, String ratio, int votes) {
        return row("indicator", indicatorId, "optname", name, "evalindicatorentryid", optionId, "optratio", new BigDecimal(ratio), "optvotes", votes);
    }

    /**
     * The indicator id and type are set after the extra pairs, so they overwrite any key of the
     * same name in more.
     */
    private static DynamicObject answer(Long indicatorId, String type, Object... more) {
        DynamicObject answer = row(more);
        answer.set("evalindicatorentryid", indicatorId);
        answer.set("indicatortype", type);
        return answer;
    }

    private static void save(String entity, DynamicObject... objects) {
        new HRBaseServiceHelper(entity).save(objects);
    }

    /**
     * Rows are untyped DynamicObjects; arguments must alternate name and value and so come in an
     * even count.
     */
    public static DynamicObject row(Object... keyValues) {
        DynamicObject obj = new DynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    /**
     * Wraps the given rows in a new collection used for a sub-entry; calling it with no arguments
     * gives an empty collection, as for 王五's scores.
     */
    public static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(rows));
        return collection;
    }
}

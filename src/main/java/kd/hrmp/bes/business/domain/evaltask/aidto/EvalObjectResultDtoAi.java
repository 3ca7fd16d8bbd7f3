/*
 * Carries everything known about one evaluation record for AI text generation. It holds task and
 * record identity, the mode that picks a template, counts and score summaries, flags for indicator
 * groups and a total-evaluation area, and the per-person and per-organisation score rows.
 * EvalAIServiceHelper switches on its mode. EvalNoScoreInfoHelper either puts the whole object
 * into a template as evalObjectResult or first converts it to a JSON-derived map. It is a mutable
 * bean with no validation, and every setter stores its argument unchanged.
 */
package kd.hrmp.bes.business.domain.evaltask.aidto;

import java.io.Serializable;
import java.util.List;

import kd.hrmp.bes.common.enums.EvalModeEnum;

/**
 * Java serialization of an instance also needs every object held in its lists to be Serializable.
 * EvalModeEnum, being an enum, always is.
 */
public class EvalObjectResultDtoAi implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * This field is package-private, like evalTaskId and evalGroupInfo, so classes in this package
     * can read and write it without the accessors. It must be non-null before EvalAIServiceHelper
     * switches on it, or the switch throws NullPointerException.
     */
    EvalModeEnum evaModeType;//模版类型
    Long evalTaskId; //评估任务id
    private String evalTaskName;//评估任务名称
    private Long evalContentId;//评估记录id
    private String evalmainbody;//被评主体组织/机构
    private String indicatorevaltype;//指标评分方式
    private String evalscen;//评估场景

    /**
     * The counts are primitive ints, so an unset count reads as 0 rather than null. A real zero
     * therefore cannot be told apart from a value that was never filled in.
     */
    private int indicatorCount;//指标总数
    /**
     * scoreaccuracy and carrytype are only stored; nothing in this class rounds a score with them.
     */
    private int scoreaccuracy;//分值精度
    private String carrytype; //分值进位类型
    private int evalGroupCount;//指标分组总数
    private int evalObjCount;//评估对象总数
    private String evalObjNames;//评估对象名字交集
    private int evaluatorCount;//评估人总数
    private int evaluatorZTCount;//投资类评估人总数
    private String evaluatorZTInfo;//投资类评估人名字交集
    /**
     * totalScore is an int, while the average, maximum, minimum and object total below are
     * Strings. Those arrive already formatted and are not recomputed here.
     */
    private int totalScore;//总分值
    private String avgScore;//平均分值
    private String maxScoreInAll;//最高分值
    private String minScoreInAll;//最小分值
    private String evalObjTotalScore;//评估对象总分

    private String evalContentName; //评估记录名称

    private String evalObjType;//评估类型 组织/人员

    List<EvalGroupInfoAi> evalGroupInfo;//评估指标组集合
    /**
     * Like the counts, these primitive flags default to false when never set.
     */
    private boolean haveIndicatorGroup;//是否启用指标分组
    private boolean haveTotalArea;//是否启用总评区

    /**
     * Both result lists are kept side by side, and nothing here ties which one is filled to
     * evalObjType.
     */
    private List<EvalObjectPersonResultInfoAi> evalObjectPersonResult; //人员评估分数数据

    private List<EvalObjectOrgResultInfoAi> evalObjectObjResult; //组织评估分数数据

    public String getEvalmainbody() {
        return evalmainbody;
    }

    public void setEvalmainbody(String evalmainbody) {
        this.evalmainbody = evalmainbody;
    }

    public Long getEvalTaskId() {
        return evalTaskId;
    }

    public void setEvalTaskId(Long evalTaskId) {
        this.evalTaskId = evalTaskId;
    }

    public String getEvalTaskName() {
        return evalTaskName;
    }

    public void setEvalTaskName(String evalTaskName) {
        this.evalTaskName = evalTaskName;
    }

    public Long getEvalContentId() {
        return evalContentId;
    }

    public void setEvalContentId(Long evalContentId) {
        this.evalContentId = evalContentId;
    }

    public String getEvalContentName() {
        return evalContentName;
    }

    public void setEvalContentName(String evalContentName) {
        this.evalContentName = evalContentName;
    }

    public String getEvalObjType() {
        return evalObjType;
    }

    public void setEvalObjType(String evalObjType) {
        this.evalObjType = evalObjType;
    }

    public List<EvalObjectPersonResultInfoAi> getEvalObjectPersonResult() {
        return evalObjectPersonResult;
    }

    public void setEvalObjectPersonResult(List<EvalObjectPersonResultInfoAi> evalObjectPersonResult) {
        this.evalObjectPersonResult = evalObjectPersonResult;
    }

    public List<EvalObjectOrgResultInfoAi> getEvalObjectObjResult() {
        return evalObjectObjResult;
    }

    public void setEvalObjectObjResult(List<EvalObjectOrgResultInfoAi> evalObjectObjResult) {
        this.evalObjectObjResult = evalObjectObjResult;
    }

    public EvalModeEnum getEvaModeType() {
        return evaModeType;
    }

    public void setEvaModeType(EvalModeEnum evaModeType) {
        this.evaModeType = evaModeType;
    }

    public String getEvalscen() {
        return evalscen;
    }

    public void setEvalscen(String evalscen) {
        this.evalscen = evalscen;
    }


    public int getIndicatorCount() {
        return indicatorCount;
    }

    public void setIndicatorCount(int indicatorCount) {
        this.indicatorCount = indicatorCount;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    public int getEvalObjCount() {
        return evalObjCount;
    }

    public void setEvalObjCount(int evalObjCount) {
        this.evalObjCount = evalObjCount;
    }

    public String getEvalObjNames() {
        return evalObjNames;
    }

    public void setEvalObjNames(String evalObjNames) {
        this.evalObjNames = evalObjNames;
    }

    public int getEvaluatorCount() {
        return evaluatorCount;
    }

    public void setEvaluatorCount(int evaluatorCount) {
        this.evaluatorCount = evaluatorCount;
    }

    public String getAvgScore() {
        return avgScore;
    }

    public void setAvgScore(String avgScore) {
        this.avgScore = avgScore;
    }

    public String getMaxScoreInAll() {
        return maxScoreInAll;
    }

    public void setMaxScoreInAll(String maxScoreInAll) {
        this.maxScoreInAll = maxScoreInAll;
    }

    public String getMinScoreInAll() {
        return minScoreInAll;
    }

    public void setMinScoreInAll(String minScoreInAll) {
        this.minScoreInAll = minScoreInAll;
    }

    public String getEvalObjTotalScore() {
        return evalObjTotalScore;
    }

    public void setEvalObjTotalScore(String evalObjTotalScore) {
        this.evalObjTotalScore = evalObjTotalScore;
    }

    /**
     * The accessor is named haveIndicatorGroup, not getX or isX. Anything that reads properties by
     * JavaBean naming rules treats it as a plain method rather than a property, and the same holds
     * for haveTotalArea.
     */
    public boolean haveIndicatorGroup() {
        return haveIndicatorGroup;
    }

    public void setHaveIndicatorGroup(boolean haveIndicatorGroup) {
        this.haveIndicatorGroup = haveIndicatorGroup;
    }

    public int getEvalGroupCount() {
        return evalGroupCount;
    }

    public void setEvalGroupCount(int evalGroupCount) {
        this.evalGroupCount = evalGroupCount;
    }

    public List<EvalGroupInfoAi> getEvalGroupInfo() {
        return evalGroupInfo;
    }

    /**
     * The list is stored by reference, not copied, so later changes by the caller show up in this
     * object.
     */
    public void setEvalGroupInfo(List<EvalGroupInfoAi> evalGroupInfo) {
        this.evalGroupInfo = evalGroupInfo;
    }

    public int getEvaluatorZTCount() {
        return evaluatorZTCount;
    }

    public void setEvaluatorZTCount(int evaluatorZTCount) {
        this.evaluatorZTCount = evaluatorZTCount;
    }

    public String getEvaluatorZTInfo() {
        return evaluatorZTInfo;
    }

    public void setEvaluatorZTInfo(String evaluatorZTInfo) {
        this.evaluatorZTInfo = evaluatorZTInfo;
    }

    public String getIndicatorevaltype() {
        return indicatorevaltype;
    }

    public void setIndicatorevaltype(String indicatorevaltype) {
        this.indicatorevaltype = indicatorevaltype;
    }

    public boolean haveTotalArea() {
        return haveTotalArea;
    }

    public void setHaveTotalArea(boolean haveTotalArea) {
        this.haveTotalArea = haveTotalArea;
    }

    public int getScoreaccuracy() {
        return scoreaccuracy;
    }

    public void setScoreaccuracy(int scoreaccuracy) {
        this.scoreaccuracy = scoreaccuracy;
    }

    public String getCarrytype() {
        return carrytype;
    }

    public void setCarrytype(String carrytype) {
        this.carrytype = carrytype;
    }
}

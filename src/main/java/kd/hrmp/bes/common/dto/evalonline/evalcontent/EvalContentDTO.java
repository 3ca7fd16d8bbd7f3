/*
 * An evaluation content as the online answer page shows it: settings, evaluators, areas, groups
 * and indicators; cached as JSON per task.
 */
package kd.hrmp.bes.common.dto.evalonline.evalcontent;

import java.util.List;
import java.util.Map;

/**
 * Mutable bean: each setter stores the value it is given and each getter returns the stored
 * reference, so nothing here checks that the settings agree with each other or with the nested
 * lists.
 */
public class EvalContentDTO {
    private Long evalTaskId;
    private Long evalContentId;
    private String evalContentName;
    private String evalContentNumber;
    /**
     * evalObjType and the setting fields after it are plain Strings accepted without check; null
     * and empty text are both stored as given.
     */
    private String evalObjType;
    private String indicatorEvalType;
    private String needTotal;
    private String calcMethod;
    /**
     * Like every int field here, this defaults to 0, so a reader cannot tell an unset accuracy
     * from an explicit 0.
     */
    private int scoreaccuracy;
    private String carrytype;
    /**
     * Held as an int, so a content score with a fractional part cannot be stored here, unlike the
     * BigDecimal weights and scores on indicators and options.
     */
    private int evalContentScore;
    /**
     * Also 0 until set, which a reader cannot tell apart from a real maximum of 0.
     */
    private int evaluatorNumMax;
    private String specificevaluator;
    private String evalmainbody;
    private String anonmode;
    private String nologinsetting;
    private String discontents;
    private String evaluatorType;
    /**
     * setEvaluators keeps the caller's list reference, not a copy, so adding or removing entries
     * on that list later changes this DTO too; the same holds for the map and the three nested
     * lists.
     */
    private List<String> evaluators;
    /**
     * Both keys and values are Strings; the map itself is null until set, so callers must check it
     * before a lookup.
     */
    private Map<String, String> evaluatorsEmployeeInfo;
    private String loginEvaluatorName;
    /**
     * The area, group and indicator lists are separate fields with no link between them here, so
     * whether an indicator's area or group appears in the other lists depends on whoever fills
     * them.
     */
    private List<EvalContentAreaDTO> evalContentArea;
    private List<EvalContentGroupDTO> evalContentGroup;
    private List<EvalContentIndicatorDTO> evalContentIndicator;
    /**
     * Stored as an int flag rather than a boolean, so any value can be set, not only 0 and 1; it
     * reads 0 when never set.
     */
    private int evalContentIsHaveGroup;

    public Long getEvalTaskId() {
        return evalTaskId;
    }

    public void setEvalTaskId(Long evalTaskId) {
        this.evalTaskId = evalTaskId;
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

    public String getEvalContentNumber() {
        return evalContentNumber;
    }

    public void setEvalContentNumber(String evalContentNumber) {
        this.evalContentNumber = evalContentNumber;
    }

    public String getEvalObjType() {
        return evalObjType;
    }

    public void setEvalObjType(String evalObjType) {
        this.evalObjType = evalObjType;
    }

    public String getIndicatorEvalType() {
        return indicatorEvalType;
    }

    public void setIndicatorEvalType(String indicatorEvalType) {
        this.indicatorEvalType = indicatorEvalType;
    }

    public String getNeedTotal() {
        return needTotal;
    }

    public void setNeedTotal(String needTotal) {
        this.needTotal = needTotal;
    }

    public String getCalcMethod() {
        return calcMethod;
    }

    public void setCalcMethod(String calcMethod) {
        this.calcMethod = calcMethod;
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

    public int getEvalContentScore() {
        return evalContentScore;
    }

    public void setEvalContentScore(int evalContentScore) {
        this.evalContentScore = evalContentScore;
    }

    public int getEvaluatorNumMax() {
        return evaluatorNumMax;
    }

    public void setEvaluatorNumMax(int evaluatorNumMax) {
        this.evaluatorNumMax = evaluatorNumMax;
    }

    public String getSpecificevaluator() {
        return specificevaluator;
    }

    public void setSpecificevaluator(String specificevaluator) {
        this.specificevaluator = specificevaluator;
    }

    public String getEvalmainbody() {
        return evalmainbody;
    }

    public void setEvalmainbody(String evalmainbody) {
        this.evalmainbody = evalmainbody;
    }

    public String getAnonmode() {
        return anonmode;
    }

    public void setAnonmode(String anonmode) {
        this.anonmode = anonmode;
    }

    public String getNologinsetting() {
        return nologinsetting;
    }

    public void setNologinsetting(String nologinsetting) {
        this.nologinsetting = nologinsetting;
    }

    public String getDiscontents() {
        return discontents;
    }

    public void setDiscontents(String discontents) {
        this.discontents = discontents;
    }

    public String getEvaluatorType() {
        return evaluatorType;
    }

    public void setEvaluatorType(String evaluatorType) {
        this.evaluatorType = evaluatorType;
    }

    /**
     * Returns the live list, or null if none was set, so mutating the result mutates this DTO.
     */
    public List<String> getEvaluators() {
        return evaluators;
    }

    public void setEvaluators(List<String> evaluators) {
        this.evaluators = evaluators;
    }

    public Map<String, String> getEvaluatorsEmployeeInfo() {
        return evaluatorsEmployeeInfo;
    }

    public void setEvaluatorsEmployeeInfo(Map<String, String> evaluatorsEmployeeInfo) {
        this.evaluatorsEmployeeInfo = evaluatorsEmployeeInfo;
    }

    public String getLoginEvaluatorName() {
        return loginEvaluatorName;
    }

    public void setLoginEvaluatorName(String loginEvaluatorName) {
        this.loginEvaluatorName = loginEvaluatorName;
    }

    /**
     * Returns the stored list itself with no copy; it may be null.
     */
    public List<EvalContentAreaDTO> getEvalContentArea() {
        return evalContentArea;
    }

    public void setEvalContentArea(List<EvalContentAreaDTO> evalContentArea) {
        this.evalContentArea = evalContentArea;
    }

    public List<EvalContentGroupDTO> getEvalContentGroup() {
        return evalContentGroup;
    }

    public void setEvalContentGroup(List<EvalContentGroupDTO> evalContentGroup) {
        this.evalContentGroup = evalContentGroup;
    }

    public List<EvalContentIndicatorDTO> getEvalContentIndicator() {
        return evalContentIndicator;
    }

    /**
     * Stores the list as given; a null list is accepted and later read back as null.
     */
    public void setEvalContentIndicator(List<EvalContentIndicatorDTO> evalContentIndicator) {
        this.evalContentIndicator = evalContentIndicator;
    }

    public int getEvalContentIsHaveGroup() {
        return evalContentIsHaveGroup;
    }

    public void setEvalContentIsHaveGroup(int evalContentIsHaveGroup) {
        this.evalContentIsHaveGroup = evalContentIsHaveGroup;
    }
}

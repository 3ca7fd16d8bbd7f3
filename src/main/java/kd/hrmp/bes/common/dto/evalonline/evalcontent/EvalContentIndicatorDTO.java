/*
 * An indicator of an evaluation content with its area, group, settings, options and its
 * question number on the online page.
 */
package kd.hrmp.bes.common.dto.evalonline.evalcontent;

import java.math.BigDecimal;
import java.util.List;

/**
 * Mutable holder; the boxed ids and the BigDecimal bounds stay null until set, while the int
 * positions default to 0.
 */
public class EvalContentIndicatorDTO {
    private Long indicatorId;
    /**
     * Both areaId (a Long) and areacode (a String) are carried and set independently, so nothing
     * here keeps them consistent with each other.
     */
    private Long areaId;
    private String areacode;
    private int areaSeq;
    /**
     * Typed Long, the same type as groupId on the group DTO, so the two can be compared with
     * equals without conversion.
     */
    private Long groupId;
    private int groupSeq;
    /**
     * indicgroupsortcode, groupSeq, areaSeq and indicatorOnlineSeq are separate int orderings;
     * each defaults to 0 and none is computed in this class.
     */
    private int indicgroupsortcode;
    private int indicatorOnlineSeq;
    private String indicatorName;
    private String indicatorDesc;
    private String indicatortype;
    private String indicatorclassify;
    /**
     * isRequired and isresrequired are Strings, not booleans, so any test on them is a string
     * comparison and a null value must be handled by the caller.
     */
    private String isRequired;
    private String isresrequired;
    /**
     * maximum, minimum and defaultmum are not checked against each other; for example, a minimum
     * of 10 with a maximum of 5 is stored unchanged.
     */
    private BigDecimal maximum;
    private BigDecimal minimum;
    private BigDecimal defaultmum;
    /**
     * needresscorebelow and needresscorehigh are two independent BigDecimal thresholds, each null
     * when unset and not compared with each other here.
     */
    private BigDecimal needresscorebelow;
    private BigDecimal needresscorehigh;
    private String pclayout;
    private String moblayout;
    /**
     * BigDecimal is immutable, so the stored weight cannot be altered through another reference;
     * compare weights with compareTo, since equals treats 1.0 and 1.00 as different.
     */
    private BigDecimal weight;
    /**
     * Options are held in the list as given; each option also carries its own indicatorId, which
     * nothing here checks against this indicator's indicatorId.
     */
    private List<EvalIndicatorOptionDTO> indicatorOption;

    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public Long getAreaId() {
        return areaId;
    }

    public void setAreaId(Long areaId) {
        this.areaId = areaId;
    }

    public String getAreacode() {
        return areacode;
    }

    public void setAreacode(String areacode) {
        this.areacode = areacode;
    }

    public int getAreaSeq() {
        return areaSeq;
    }

    public void setAreaSeq(int areaSeq) {
        this.areaSeq = areaSeq;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public int getGroupSeq() {
        return groupSeq;
    }

    public void setGroupSeq(int groupSeq) {
        this.groupSeq = groupSeq;
    }

    public int getIndicgroupsortcode() {
        return indicgroupsortcode;
    }

    public void setIndicgroupsortcode(int indicgroupsortcode) {
        this.indicgroupsortcode = indicgroupsortcode;
    }

    public int getIndicatorOnlineSeq() {
        return indicatorOnlineSeq;
    }

    public void setIndicatorOnlineSeq(int indicatorOnlineSeq) {
        this.indicatorOnlineSeq = indicatorOnlineSeq;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public String getIndicatorDesc() {
        return indicatorDesc;
    }

    public void setIndicatorDesc(String indicatorDesc) {
        this.indicatorDesc = indicatorDesc;
    }

    public String getIndicatortype() {
        return indicatortype;
    }

    public void setIndicatortype(String indicatortype) {
        this.indicatortype = indicatortype;
    }

    public String getIndicatorclassify() {
        return indicatorclassify;
    }

    public void setIndicatorclassify(String indicatorclassify) {
        this.indicatorclassify = indicatorclassify;
    }

    public String getIsRequired() {
        return isRequired;
    }

    public void setIsRequired(String isRequired) {
        this.isRequired = isRequired;
    }

    public String getIsresrequired() {
        return isresrequired;
    }

    public void setIsresrequired(String isresrequired) {
        this.isresrequired = isresrequired;
    }

    public BigDecimal getMaximum() {
        return maximum;
    }

    public void setMaximum(BigDecimal maximum) {
        this.maximum = maximum;
    }

    public BigDecimal getMinimum() {
        return minimum;
    }

    public void setMinimum(BigDecimal minimum) {
        this.minimum = minimum;
    }

    public BigDecimal getDefaultmum() {
        return defaultmum;
    }

    public void setDefaultmum(BigDecimal defaultmum) {
        this.defaultmum = defaultmum;
    }

    public BigDecimal getNeedresscorebelow() {
        return needresscorebelow;
    }

    public void setNeedresscorebelow(BigDecimal needresscorebelow) {
        this.needresscorebelow = needresscorebelow;
    }

    public BigDecimal getNeedresscorehigh() {
        return needresscorehigh;
    }

    public void setNeedresscorehigh(BigDecimal needresscorehigh) {
        this.needresscorehigh = needresscorehigh;
    }

    public String getPclayout() {
        return pclayout;
    }

    public void setPclayout(String pclayout) {
        this.pclayout = pclayout;
    }

    public String getMoblayout() {
        return moblayout;
    }

    public void setMoblayout(String moblayout) {
        this.moblayout = moblayout;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    /**
     * Returns the stored list itself, or null if none was set.
     */
    public List<EvalIndicatorOptionDTO> getIndicatorOption() {
        return indicatorOption;
    }

    public void setIndicatorOption(List<EvalIndicatorOptionDTO> indicatorOption) {
        this.indicatorOption = indicatorOption;
    }
}

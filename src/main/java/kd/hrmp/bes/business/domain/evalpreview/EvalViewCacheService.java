/*
 * Reads the evaluated objects an answer page keeps in its page cache. For each content the page
 * puts, under "objinfo_" + content name, the JSON list of that content's object DTOs as
 * EvalOnlineHelper builds them (EvalObjectPerDTO or EvalObjectOrgDTO: evalObjId, evalObjType, the
 * person's name and number or, for type 20, the organisation's, and taskstatus, the status of the
 * login's sub-task for the object).
 */
package kd.hrmp.bes.business.domain.evalpreview;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.tuple.Pair;

public class EvalViewCacheService {
    private static final String OBJ_INFO_CACHE_PREFIX = "objinfo_";

    /**
     * The content's cached objects in page order: object id to (display name, "(number)"), the
     * number being what tells two objects of one name apart. Empty when nothing is cached.
     */
    public Map<Long, Pair<String, String>> getObjInfoCacheByContent(IFormView view, String contentName) {
        return getObjInfoCacheByContent(view, contentName, null);
    }

    /**
     * As above, only the objects whose sub-task status is the given one (all when it is null).
     */
    public Map<Long, Pair<String, String>> getObjInfoCacheByContent(IFormView view, String contentName, String taskStatus) {
        Map<Long, Pair<String, String>> objInfoMap = new LinkedHashMap<>(16);
        String cache = view.getPageCache().get(OBJ_INFO_CACHE_PREFIX + contentName);
        if (HRStringUtils.isEmpty(cache)) {
            return objInfoMap;
        }
        JSONArray objArray = JSON.parseArray(cache);
        for (int i = 0; i < objArray.size(); i++) {
            JSONObject obj = objArray.getJSONObject(i);
            if (taskStatus != null && !HRStringUtils.equals(taskStatus, obj.getString("taskstatus"))) {
                continue;
            }
            boolean isOrg = HRStringUtils.equals("20", obj.getString("evalObjType"));
            String name = isOrg ? obj.getString("orgName") : obj.getString("perPername");
            String number = isOrg ? obj.getString("orgOrgnumber") : obj.getString("perPernumber");
            objInfoMap.put(obj.getLong("evalObjId"), Pair.of(name, "(" + (number == null ? "" : number) + ")"));
        }
        return objInfoMap;
    }
}

package kd.hrmp.bes.business.domain.hrcsfun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.hrcsfun.bo.InnerEvaluatorInfo;

class GetEvalObjLeaderLookupTest {

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearAll();
    }

    /**
     * Takes alternating field names and values, so keyValues needs an even length; an odd one
     * fails on the missing value at i + 1.
     */
    private static void save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject obj = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        helper.saveOne(obj);
    }

    @Test
    void oneInfoPerSuperiorEmployee() {
        save("hrpi_employee", "id", 7L, "number", "E7", "name", "Ann");
        save("hrpi_employee", "id", 9L, "number", "E9", "name", "Bob");
        // Superior 7 is saved twice for relation 100, yet 100 must list 7 and 9 once each and in
        // that order; 300 has no rows, so it must not appear among the keys.
        save("hrpi_empsuprel", "empposorgrel_id", 100L, "superior_id", 7L);
        save("hrpi_empsuprel", "empposorgrel_id", 100L, "superior_id", 7L);
        save("hrpi_empsuprel", "empposorgrel_id", 100L, "superior_id", 9L);
        save("hrpi_empsuprel", "empposorgrel_id", 200L, "superior_id", 9L);

        Map<Long, List<InnerEvaluatorInfo>> leaders = GetEvalObjLeaderService.getEvalObjLeader(new String[]{"100", "200", "300"});

        assertEquals(new HashSet<>(Arrays.asList(100L, 200L)), leaders.keySet());
        assertEquals(Arrays.asList(7L, 9L), leaders.get(100L).stream().map(InnerEvaluatorInfo::getId).collect(Collectors.toList()));
        assertEquals(Arrays.asList(9L), leaders.get(200L).stream().map(InnerEvaluatorInfo::getId).collect(Collectors.toList()));
        assertTrue(GetEvalObjLeaderService.getEvalObjLeader(null).isEmpty());
        assertTrue(GetEvalObjLeaderService.getEvalObjLeader(new String[0]).isEmpty());
    }
}

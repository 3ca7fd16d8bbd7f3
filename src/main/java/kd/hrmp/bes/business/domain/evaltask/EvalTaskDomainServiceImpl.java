/*
 * Builds, runs and reports on evaluation tasks stored as bes_evaltask records, each holding
 * content rows with copied template data, evaluated objects and evaluator relations. The two
 * create methods validate an upstream parameter map, copy a template into one content row with
 * freshly generated ids, fill objects and evaluators, and save the task once. Lifecycle methods
 * (start, pause, complete, terminate, deadline change) update task status and hand subtask and
 * tracking work to the sub-task and track domain services, then refreshEvalResult recalculates
 * results and progress counters in one transaction. Employee details those services need are
 * gathered once per call into an EvalTaskDependOnDbData and passed down. Relation adjustment first
 * validates that nothing already evaluated is removed, then rebuilds the content's entries, saves,
 * refreshes and notifies. The remaining methods read tasks and tracking rows back into result
 * DTOs, permission-filtered lists or JSON strings for outside callers.
 */
package kd.hrmp.bes.business.domain.evaltask;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.anonadjust.AnonEntryRow;
import kd.hrmp.bes.business.domain.application.external.BesHRMPService;
import kd.hrmp.bes.business.domain.application.external.BesHRPIPersonService;
import kd.hrmp.bes.business.domain.config.EvalParamConfigService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.EvalContentSeqEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjPerEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorAnonEntityService;
import kd.hrmp.bes.business.domain.evalsubtask.EvalSubTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.evalsubtask.IEvalSubTaskDomainService;
import kd.hrmp.bes.business.domain.evalsubtask.ITrackDomainService;
import kd.hrmp.bes.business.domain.evalsubtask.TrackDomainServiceImpl;
import kd.hrmp.bes.business.domain.evalsubtask.strategy.EvalTaskDependOnDbData;
import kd.hrmp.bes.business.domain.evaltask.dto.EvalGroup;
import kd.hrmp.bes.business.domain.evaltask.dto.EvalIndicatorScore;
import kd.hrmp.bes.business.domain.evaltask.dto.EvalObjectOrgResultInfo;
import kd.hrmp.bes.business.domain.evaltask.dto.EvalObjectPersonResultInfo;
import kd.hrmp.bes.business.domain.evaltask.dto.EvalObjectResultDto;
import kd.hrmp.bes.business.domain.evaltpl.EvalTplDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltpl.IEvalTplDomainService;
import kd.hrmp.bes.business.domain.msg.BesEvalMsgSendDomainService;
import kd.hrmp.bes.business.thread.BESThreadExecutor;
import kd.hrmp.bes.business.thread.BESUnifiedTaskTypeEnum;
import kd.hrmp.bes.common.dto.evalrel.AdjustEvalRelationDto;
import kd.hrmp.bes.common.dto.evalrel.DeleteEvalRelationDto;
import kd.hrmp.bes.common.dto.evalrel.EvalBodyInfo;
import kd.hrmp.bes.common.dto.evalrel.EvalObjectDto;
import kd.hrmp.bes.common.dto.evalrel.EvalObjectInfo;
import kd.hrmp.bes.common.dto.evalrel.EvalRelationDto;
import kd.hrmp.bes.common.dto.evalrel.EvaluatorAnonymousDto;
import kd.hrmp.bes.common.dto.evalrel.EvaluatorDto;
import kd.hrmp.bes.common.dto.evalrel.EvaluatorInfo;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;
import kd.hrmp.bes.common.enums.ProcessModeEnum;
import kd.hrmp.bes.common.utils.DynamicObjectIdUtils;
import kd.hrmp.bes.common.utils.NumUtil;
import kd.hrmp.bes.common.utils.OuterEvalFieldUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.lang3.tuple.Pair;

public class EvalTaskDomainServiceImpl implements IEvalTaskDomainService {

      private static final Log log = LogFactory.getLog(EvalTaskDomainServiceImpl.class);

      /**
       * Shared template service; queryTplDynamicObjId loads the template whose area, group,
       * indicator and option entries evalTaskTplInfoSetValue copies into a new task's content row.
       */
      private static final IEvalTplDomainService TPL_DOMAIN_SERVICE = new EvalTplDomainServiceImpl();

      /**
       * Helper bound to bes_evaltask, used to create empty task objects, save them, delete staging
       * tasks and run most task queries in this class; it is public and static, so other classes
       * share the same instance.
       */
      public static final HRBaseServiceHelper HR_BASE_SERVICE_HELPER = new HRBaseServiceHelper("bes_evaltask");
      /**
       * Message sender used only by sendMsg after a successful relation adjustment.
       */
      private static final BesEvalMsgSendDomainService besEvalMsgSendDomainService = new BesEvalMsgSendDomainService();

      /**
       * Entity service for loading, querying, saving and deleting tasks; lifecycle methods go
       * through it rather than the helper above.
       */
      private final EvalTaskEntityService evalTaskEntityService = BesServiceFactory.getService(EvalTaskEntityService.class);
      /**
       * Sub-task domain service: creates, adjusts, completes and supplements the per-evaluator
       * subtasks that belong to a task.
       */
      private final IEvalSubTaskDomainService evalSubTaskDomainService = BesServiceFactory.getService(EvalSubTaskDomainServiceImpl.class);
      /**
       * Track domain service: keeps the tracking rows for evaluated objects and evaluators,
       * calculates their results and answers progress questions.
       */
      private final ITrackDomainService trackDomainService = BesServiceFactory.getService(TrackDomainServiceImpl.class);
      /**
       * Supplies the per-task serial counter that getSerialNumByEvalTaskId increments under a
       * distributed lock.
       */
      private final EvalContentSeqEntityService evalContentSeqEntityService = BesServiceFactory.getService(EvalContentSeqEntityService.class);
      /**
       * Saves the evaluator rows produced when evaluators are generated at submit time; both the
       * real and anonymous paths save through it.
       */
      private final TrackEvaluatorAnonEntityService evaluatorAnonEntityService = BesServiceFactory.getService(TrackEvaluatorAnonEntityService.class);

      /**
       * Sub-task repository, queried by the delete checks for subtasks whose taskstatus is C or D,
       * which this class treats as evaluations already made.
       */
      private static final HRBaseServiceHelper REPOSITORY_SUB_TASK = HRBaseServiceHelper.create("bes_evalsubtask");
      /**
       * Second bes_evaltask repository, used for the projections needed by delete and adjustment
       * validation and by the permission listing.
       */
      private static final HRBaseServiceHelper REPOSITORY_TASK = HRBaseServiceHelper.create("bes_evaltask");
      /**
       * Display-field records for evaluated objects; evalContenInfoSetValue looks them up by name
       * and links their ids to the content row.
       */
      private static final HRBaseServiceHelper BES_EVALCONT = new HRBaseServiceHelper("bes_evaledobjdiscont");


      /*
       匿名内容
       evalParam 参数
       用于匿名测评下发内容调用，新建的匿名内容保存接口
       */
      @Override
      public Map<String, Object> createEvalTaskPerAnonymous(Map<String, Object> evalParam) {
            // Entry point for anonymous tasks; any failure after validation is caught and returned
            // in the map rather than thrown, so callers must inspect success.
            log.info("EvalTaskDomainServiceImpl createEvalTaskPerAnonymous start evalParam is :", evalParam.toString());
            // checkType 2 selects the anonymous rule set (specificevaluator, evalaccountanon when
            // anonmode is 10, and so on); the returned map is reused as this method's result.
            Map<String, Object> result = this.checkEvalTaskParam(evalParam, 2);
            // checkEvalTaskParam always leaves a success entry, false from any failed check and
            // true otherwise, so reading it with toString never meets null here.
            Boolean checkResult = Boolean.valueOf(result.get("success").toString());
            if(!checkResult){
                  log.info("EvalTaskDomainServiceImpl createEvalTaskPerAnonymous check false :", result);
                  return result;
            }
            try {
                  // Starts from an empty task object; nothing reaches the database until the
                  // single saveOne below, so an exception anywhere before it leaves no partial
                  // task stored.
                  DynamicObject evalTaskDO = HR_BASE_SERVICE_HELPER.generateEmptyDynamicObject();
                  evalBaseInfoSetValue(evalTaskDO, evalParam);
                  // 实名匿名类型  匿名
                  evalTaskDO.set("realorcryptonym", 2);
                  // evaltemp was checked for emptiness, but it must also parse as a long,
                  // otherwise NumberFormatException is caught below and reported as a failed
                  // result.
                  Long evalTempId = Long.parseLong(evalParam.get("evaltemp").toString());
                  DynamicObject evalTempDO = TPL_DOMAIN_SERVICE.queryTplDynamicObjId(evalTempId);
                  // Must run before the content row is read: on a new task the only content row is
                  // the one evalTaskTplInfoSetValue adds, so get(0) refers to it.
                  evalTaskTplInfoSetValue(evalTempDO, evalTaskDO);
                  DynamicObject contentDO = evalTaskDO.getDynamicObjectCollection("contententryentity").get(0);
                  // Writes content code, object type, display fields and evaluator settings into
                  // that same first content row; it also copies anonmode, which the next call sets
                  // again from the same key.
                  evalContenInfoSetValue(evalTaskDO, evalParam);
                  evalContenAnonymousSettingSetValue(contentDO,evalParam);
                  // Stored as received, so the upstream value must already be the 10 or 20 code
                  // that getEvaluatorTypeEnumByContentObj compares against.
                  contentDO.set("evalmainbody", evalParam.get("evalmainbody"));
                  List<EvaluatorAnonymousDto> evaluatorAnonymous =  this.convertEvaluatorAnonymous(evalParam);
                  List<Map<String, Object>> evalObjectList = (List<Map<String, Object>>) evalParam.get("evalObjectList");
                  // Each evaluated object becomes one objinfopersubentry row; passing no old row
                  // means every row id and object id come straight from the DTO.
                  List<EvalObjectDto> evalObjectDtos = EvalRelationConvert.convertEvalObjMapToDto(evalObjectList);

                  for (EvalObjectDto evalObjectDto : evalObjectDtos) {
                        this.updateEvalObjEntryData(contentDO, evalObjectDto);
                  }

                  // Adds the anonymous account rows, the evaluator scope and any outside
                  // evaluators, and sets setouterevaluator to 10 or 20.
                  doAdjustEvalAnonymous(contentDO, evaluatorAnonymous, evalParam);
                  // One save for the whole task, including every content sub-entry filled above.
                  HR_BASE_SERVICE_HELPER.saveOne(evalTaskDO);

                  result.put("success", true);
                  // On success the saved task object itself is returned under message, so callers
                  // can read its generated id.
                  result.put("message", evalTaskDO);
                  log.info("EvalTaskDomainServiceImpl createEvalTaskPerAnonymous end, result is success");

            } catch (Exception exception) {
                  // On failure message carries the exception object, not text, so callers must not
                  // assume message is always a String.
                  result.put("success", false);
                  result.put("message", exception);
                  log.error("EvalTaskDomainServiceImpl createEvalTaskPerAnonymous error: ", exception);
            }
            return result;
      }



      /*
      实名内容重构
      evalParam 参数
      用于实名测评下发内容调用，新建的实名内容保存接口
       */
      @Override
      public Map<String, Object> createEvalTaskPerRealName(Map<String, Object> evalParam) {
            // Entry point for real-name tasks; like the anonymous path it returns failures in the
            // map instead of throwing.
            log.info("EvalTaskDomainServiceImpl createEvalTaskPerRealName start evalParam is :", evalParam.toString());
            // checkType 1 adds evalnoticemsg to the required keys but skips all anonymous-only
            // checks.
            Map<String, Object> result = this.checkEvalTaskParam(evalParam, 1);
            Boolean checkResult = Boolean.valueOf(result.get("success").toString());
            if(!checkResult){
                  log.info("EvalTaskDomainServiceImpl createEvalTaskPerRealName check false :", result);
                  return result;
            }
            try {
                  // The task is built entirely in memory and saved once at the end of the try
                  // block.
                  DynamicObject evalTaskDO = HR_BASE_SERVICE_HELPER.generateEmptyDynamicObject();
                  evalBaseInfoSetValue(evalTaskDO, evalParam);
                  // 实名匿名类型  实名
                  evalTaskDO.set("realorcryptonym", 1);
                  Long evalTempId = Long.parseLong(evalParam.get("evaltemp").toString());
                  DynamicObject evalTempDO = TPL_DOMAIN_SERVICE.queryTplDynamicObjId(evalTempId);
                  // Must precede the get(0) on the next line, because the content row only exists
                  // after evalTaskTplInfoSetValue adds it.
                  evalTaskTplInfoSetValue(evalTempDO, evalTaskDO);
                  DynamicObject contentDO = evalTaskDO.getDynamicObjectCollection("contententryentity").get(0);
                  evalContenInfoSetValue(evalTaskDO, evalParam);
                  // Fills notice text, channels and templates; sendchannel has to be present as a
                  // list or the join inside throws and the call is reported as failed.
                  evalTaskMsgInfoSetValue(contentDO, evalParam);
                  // Only the first converted DTO is used for this new task; any further entries in
                  // the list are not applied here.
                  List<AdjustEvalRelationDto> adjustEvalRelationDtos = EvalRelationConvert.convertAdjustMapToDto(evalParam);

                  // Rebuilds the object, relation and outside-evaluator entries of the new content
                  // row from the DTO.
                  doAdjustEvalRelation(contentDO, adjustEvalRelationDtos.get(0));
                  //是否需要设置测评主体的表示    10是   20否
                  if(adjustEvalRelationDtos.get(0).getNeedEvalBody()){
                        contentDO.set("evalmainbody", "10");
                  }else{
                        contentDO.set("evalmainbody", "20");
                  }
                  HR_BASE_SERVICE_HELPER.saveOne(evalTaskDO);

                  result.put("success", true);
                  result.put("message", evalTaskDO);
                  log.info("EvalTaskDomainServiceImpl createEvalTaskPerRealName end, result is success");
            } catch (Exception exception) {
                  result.put("success", false);
                  result.put("message", exception);
                  log.error("EvalTaskDomainServiceImpl createEvalTaskPerRealName error: ", exception);
            }
            return result;
      }


      //评价者匿名账号转换
      private List<EvaluatorAnonymousDto> convertEvaluatorAnonymous(Map<String, Object> evalParam) {

            // Turns the evalaccountanon list of maps into DTOs in the same order; when the key is
            // missing the list stays empty and no anonymous account rows are added later.
            List<EvaluatorAnonymousDto> evaluatorAnonymousDtos = new ArrayList<>(evalParam.size());

            try {

                  if (evalParam.get("evalaccountanon") != null) {
                        List<Map<String, Object>> evalaccountanons = (List<Map<String, Object>>) evalParam.get("evalaccountanon");

                        for (Map<String, Object> evalaccountanon : evalaccountanons) {
                              EvaluatorAnonymousDto evalaccountanonDto = new EvaluatorAnonymousDto();

                              // Each field is copied only when present, so a map lacking a key
                              // leaves that DTO field unset and the matching row field is skipped
                              // in doAdjustEvalAnonymous.
                              if (!HRObjectUtils.isEmpty(evalaccountanon.get("accountanon"))) {
                                    evalaccountanonDto.setAccountanon(evalaccountanon.get("accountanon").toString());
                              }
                              if (!HRObjectUtils.isEmpty(evalaccountanon.get("passwordanon"))) {
                                    evalaccountanonDto.setPasswordanon(evalaccountanon.get("passwordanon").toString());
                              }
                              if (!HRObjectUtils.isEmpty(evalaccountanon.get("evalSubDescribe"))) {
                                    evalaccountanonDto.setEvalSubDescribe(evalaccountanon.get("evalSubDescribe").toString());
                              }
                              if (!HRObjectUtils.isEmpty(evalaccountanon.get("evaluatorNum"))) {
                                    // Number fields are read through toString and
                                    // Integer.parseInt, so both 3 and "3" become 3; text such as
                                    // "3.5" throws and ends up wrapped in the RuntimeException
                                    // below.
                                    evalaccountanonDto.setEvaluatorNum(Integer.parseInt(evalaccountanon.get("evaluatorNum").toString()));
                              }
                              if (!HRObjectUtils.isEmpty(evalaccountanon.get("evalSubWeight"))) {
                                    evalaccountanonDto.setEvalSubWeight(Integer.parseInt(evalaccountanon.get("evalSubWeight").toString()));
                              }
                              if (!HRObjectUtils.isEmpty(evalaccountanon.get("evalSubName"))) {
                                    evalaccountanonDto.setEvalSubName(evalaccountanon.get("evalSubName").toString());
                              }
                              if (!HRObjectUtils.isEmpty(evalaccountanon.get("generatetime"))) {
                                    // generatetime is cast, not parsed, so upstream must send an
                                    // actual Date; a string here raises ClassCastException.
                                    evalaccountanonDto.setGeneratetime((Date) evalaccountanon.get("generatetime"));
                              }
                              if (!HRObjectUtils.isEmpty(evalaccountanon.get("evalmainbodyseq"))) {
                                    evalaccountanonDto.setEvalmainbodyseq(Integer.parseInt(evalaccountanon.get("evalmainbodyseq").toString()));
                              }

                              evaluatorAnonymousDtos.add(evalaccountanonDto);
                        }
                  }
                  return evaluatorAnonymousDtos;
            } catch (Exception exception) {
                  log.error("EvalTaskDomainServiceImpl convertEvaluatorAnonymous error : ", exception);
                  // Any conversion error is rethrown unchecked, which the caller's catch turns
                  // into a success=false result.
                  throw new RuntimeException(exception);
            }
      }


      /**
       * Appends one evaluatoranonsubentry row per anonymous DTO, then the evaluator scope and
       * outside evaluators, and finally records whether outside evaluators exist.
       */
      private void doAdjustEvalAnonymous(DynamicObject evalContentDO, List<EvaluatorAnonymousDto> evaluatorAnonymous, Map<String, Object> evalParam) {
            try {

                  // 匿名账号/密码测评细目信息
                  DynamicObjectCollection evaluatorAnonSubEntry = evalContentDO.getDynamicObjectCollection("evaluatoranonsubentry");
                  for (EvaluatorAnonymousDto evaluatorAnonymousInfo : evaluatorAnonymous) {
                        // A row is added for every DTO even if all of its fields are empty; only
                        // the individual set calls are skipped.
                        DynamicObject objInfoDO = evaluatorAnonSubEntry.addNew();

                        if (!HRObjectUtils.isEmpty(evaluatorAnonymousInfo.getEvalSubName())) {
                              objInfoDO.set("evalbodynameanon", evaluatorAnonymousInfo.getEvalSubName());
                        }
                        if (!HRObjectUtils.isEmpty(evaluatorAnonymousInfo.getEvalSubWeight())) {
                              objInfoDO.set("evalbodyweightanon", evaluatorAnonymousInfo.getEvalSubWeight());
                        }
                        if (!HRObjectUtils.isEmpty(evaluatorAnonymousInfo.getEvaluatorNum())) {
                              objInfoDO.set("participantnumber", evaluatorAnonymousInfo.getEvaluatorNum());
                        }
                        if (!HRObjectUtils.isEmpty(evaluatorAnonymousInfo.getEvalSubDescribe())) {
                              objInfoDO.set("descriptionanon", evaluatorAnonymousInfo.getEvalSubDescribe());
                        }
                        if (!HRObjectUtils.isEmpty(evaluatorAnonymousInfo.getAccountanon())) {
                              objInfoDO.set("accountanon", evaluatorAnonymousInfo.getAccountanon());
                        }
                        if (!HRObjectUtils.isEmpty(evaluatorAnonymousInfo.getPasswordanon())) {
                              objInfoDO.set("passwordanon", evaluatorAnonymousInfo.getPasswordanon());
                        }
                        if (!HRObjectUtils.isEmpty(evaluatorAnonymousInfo.getGeneratetime())) {
                              objInfoDO.set("generatetime", evaluatorAnonymousInfo.getGeneratetime());
                        }
                        if (!HRObjectUtils.isEmpty(evaluatorAnonymousInfo.getEvalmainbodyseq())) {
                              objInfoDO.set("evalmainbodyseq", evaluatorAnonymousInfo.getEvalmainbodyseq());
                        }
                  }

                  // evaluatorscope is taken as a list of employee ids; each id becomes one
                  // multi-value row referencing it through fbasedataid_id.
                  if (!HRObjectUtils.isEmpty(evalParam.get("evaluatorscope"))) {
                        List<Long> employeeIds = (List<Long>) evalParam.get("evaluatorscope");
                        DynamicObjectCollection evaluatorscopeDOC = evalContentDO.getDynamicObjectCollection("evaluatorscope");
                        DynamicObjectType evaluatorScopeType = evaluatorscopeDOC.getDynamicObjectType();
                        for (Long employeeId : employeeIds) {
                              // New rows are built from the collection's own element type so they
                              // match the multi-value field's structure before being added.
                              DynamicObject evaluatorscopeDot = new DynamicObject(evaluatorScopeType);
                              evaluatorscopeDot.set("fbasedataid_id", employeeId);
                              evaluatorscopeDOC.add(evaluatorscopeDot);
                        }
                  }
                  //是否设置了外部评价者，默认不设置
                  boolean isSetouterevaluator  = false;
                  // Each map in evaluatorout becomes one anonoutsidersubentry row; missing keys
                  // simply leave that column null.
                  if (!HRObjectUtils.isEmpty(evalParam.get("evaluatorout"))) {
                        DynamicObjectCollection anonoutsidersubEntry = evalContentDO.getDynamicObjectCollection("anonoutsidersubentry");
                        List<Map<String, Object>> evaluatorOutList = (List<Map<String, Object>>) evalParam.get("evaluatorout");

                        for (Map<String, Object> evaluatorOutInfo : evaluatorOutList) {
                              // 匿名下添加外部评价者
                              DynamicObject anonoutsidersubDO = anonoutsidersubEntry.addNew();
                              // 姓名
                              anonoutsidersubDO.set("evaloroutnameanon", evaluatorOutInfo.get("name"));
                              // 电话
                              anonoutsidersubDO.set("evalorouttelanon", evaluatorOutInfo.get("phone"));
                              // 邮箱
                              anonoutsidersubDO.set("evaloroutemailanon", evaluatorOutInfo.get("email"));
                              // 单位
                              anonoutsidersubDO.set("evaloroutcompanyanon", evaluatorOutInfo.get("company"));
                              // 部门
                              anonoutsidersubDO.set("evaloroutadminorganon", evaluatorOutInfo.get("department"));
                              // 职位
                              anonoutsidersubDO.set("evaloroutposanon", evaluatorOutInfo.get("position"));
                              // 岗位
                              anonoutsidersubDO.set("evaloroutjobanon", evaluatorOutInfo.get("job"));
                        }
                        //此处要根据是否过来数据设置
                        if(evaluatorOutList.size() > 0){
                              // The flag depends on the list actually holding entries, so an empty
                              // evaluatorout list still results in code 20.
                              isSetouterevaluator = true;
                        }
                  }
                  if(isSetouterevaluator){
                        // 10 and 20 follow the same yes/no coding used for evalmainbody elsewhere
                        // in this class.
                        evalContentDO.set("setouterevaluator", "10");
                  }else {
                        evalContentDO.set("setouterevaluator", "20");
                  }

            } catch (Exception exception) {
                  log.error("EvalTaskDomainServiceImpl doAdjustEvalAnonymous error: ", exception);
                  // Rethrown after logging so the caller's catch reports the failure and the task
                  // is not saved.
                  throw exception;
            }
      }


      /**
       * Copies the anonymous account and password generation settings into the content row
       * unchanged; no type conversion or validation happens here, so upstream values must already
       * be in stored form.
       */
      private void evalContenAnonymousSettingSetValue(DynamicObject evalContentDO, Map<String, Object> evalParam) {

            //匿名模式
            evalContentDO.set("anonmode", evalParam.get("anonmode"));
            //账号匿名方式字母
            evalContentDO.set("accountletter", evalParam.get("accountletter"));
            //账号匿名方式数字
            evalContentDO.set("accountnumdigit", evalParam.get("accountnumdigit"));
            //密码-包含字母
            evalContentDO.set("pwdletter", evalParam.get("pwdletter"));
            //密码-包含特殊符号
            evalContentDO.set("pwdspecialsymbol", evalParam.get("pwdspecialsymbol"));
            //密码-包含数字
            evalContentDO.set("pwdnumdigit", evalParam.get("pwdnumdigit"));
            //密码-指定位数
            evalContentDO.set("wordlength", evalParam.get("wordlength"));
            //显示版本号
            evalContentDO.set("displayversion", evalParam.get("displayversion"));
      }



      /**
       * Sets fixed content code CPNR01 and object type 10 (person), links display fields, and
       * copies the evaluator settings; it works on the first content row and returns the task
       * object it received.
       */
      public DynamicObject evalContenInfoSetValue(DynamicObject evalTaskDO, Map<String, Object> evalParam) {

            //内容编码
            DynamicObject contentDO = evalTaskDO.getDynamicObjectCollection("contententryentity").get(0);
            contentDO.set("contentcode", "CPNR01");
            //设置测评对象的类型     10  个人    20部门
            contentDO.set("evaledobjtype",  10);
            //设置测评对象的外层默认字段
            DynamicObjectCollection discontent = contentDO.getDynamicObjectCollection("discontent");
            //明细外层
            List<String> discontentInfos = null;

            try {
                  //如果上游没有传,从系统配置获取,无配置则使用默认字段
                  if(HRObjectUtils.isEmpty(evalParam.get("discontent"))){
                        discontentInfos = new ArrayList<>(16);
                        DynamicObject configDyn = EvalParamConfigService.getConfigDyn();
                        if(configDyn == null){
                              //姓名
                              String name = ResManager.loadKDString("姓名", "EvalObjectSetPlugin_0", "hrmp-bes-business");
                              discontentInfos.add(name);
                              //所属公司
                              String company = ResManager.loadKDString("公司", "EvalObjectSetPlugin_3", "hrmp-bes-business");
                              discontentInfos.add(company);
                              //行政部门
                              String adminorg = ResManager.loadKDString("部门", "EvalObjectSetPlugin_4", "hrmp-bes-business");
                              discontentInfos.add(adminorg);
                        }else{
                              DynamicObjectCollection personContent = configDyn.getDynamicObjectCollection("perdiscont");
                              for (DynamicObject content : personContent) {
                                    // The configuration rows reference display-field records, and
                                    // their names are what get matched against
                                    // bes_evaledobjdiscont below.
                                    discontentInfos.add(content.getDynamicObject("fbasedataid").getString("name"));
                              }
                        }
                  }else{
                        discontentInfos = (List<String>) evalParam.get("discontent");
                  }

                  // Names are turned into ids by an in query on name, so a name with no matching
                  // record adds nothing and duplicate names in the list add only what the query
                  // returns.
                  QFilter qFilter = new QFilter("name", "in", discontentInfos);
                  DynamicObject[] discontentDOs = BES_EVALCONT.query("id,name", qFilter.toArray());
                  for (DynamicObject discontentDO : discontentDOs) {
                        DynamicObjectType discontentType = discontent.getDynamicObjectType();
                        DynamicObject discontentRow = new DynamicObject(discontentType);
                        // Each found record is linked by id as a new multi-value row in the
                        // content's discontent field.
                        discontentRow.set("fbasedataid_id", discontentDO.getLong("id"));
                        discontent.add(discontentRow);
                  }

                  //设置测评人
                  contentDO.set("specificevaluator", evalParam.get("specificevaluator"));
                  //指定当前测评内容下，评价者最高可评价人数
                  contentDO.set("evaluatornummax", evalParam.get("evaluatornummax"));
                  //当前测评内容的匿名模式
                  contentDO.set("anonmode", evalParam.get("anonmode"));
                  //免登录设置
                  contentDO.set("nologinsetting",evalParam.get("nologinsetting"));

                  return evalTaskDO;

            } catch (Exception exception) {
                  log.error("EvalTaskDomainServiceImpl evalContenInfoSetValue error: ", exception);
                  // Rethrown so the create method's catch marks the whole creation as failed.
                  throw exception;
            }
      }

      /*
      设置测评任务基本信息
       */
      public DynamicObject evalBaseInfoSetValue( DynamicObject evalTaskDO,Map<String, Object> evalParam){

            //编号
            evalTaskDO.set("number" ,evalParam.get("number").toString());
            //管理组织
            evalTaskDO.set("org",evalParam.get("org").toString());
            //行政组织
            evalTaskDO.set("adminorg",evalParam.get("adminorg"));
            //名称
            evalTaskDO.set("name" , evalParam.get("name"));
            //场景
            evalTaskDO.set("evalscen",evalParam.get("evalscen"));
            //自动开始
            if((Boolean)evalParam.get("autostart")){
                  // number and org are read with toString and autostart is cast to Boolean, so
                  // these keys must be present and the flags must be real Boolean values; number
                  // is not among the keys checkEvalTaskParam checks, so a missing number fails
                  // here with NullPointerException.
                  evalTaskDO.set("autostart","1");
            }else{
                  evalTaskDO.set("autostart","0");
            }
            //开始日期
            evalTaskDO.set("startdate",evalParam.get("startdate"));
            //自动结束
            if((Boolean)evalParam.get("autoend")){
                  // Stored as the string flags 1 and 0, which updateCompleteStatusAndDate compares
                  // against 1 when deciding whether to switch autoend off.
                  evalTaskDO.set("autoend","1");
            }else{
                  evalTaskDO.set("autoend","0");
            }
            //计划结束日期
            evalTaskDO.set("planenddate",evalParam.get("planenddate"));
            //响应模式
            evalTaskDO.set("responsemode",evalParam.get("responsemode"));
            //评价者获得内容次数 allow
            evalTaskDO.set("allow",evalParam.get("allow"));
            //流程模式
            evalTaskDO.set("processmode",evalParam.get("processmode"));
            //描述
            evalTaskDO.set("description",evalParam.get("description"));
            //任务来源
            evalTaskDO.set("tasksource","2");
            //测评目的
            evalTaskDO.set("evalcat",1010l);
            //状态
            evalTaskDO.set("status","A");
            //启用标识
            evalTaskDO.set("enable" ,"1");
            //测评任务状态
            evalTaskDO.set("evaltaskstatus",EvalTaskStatusEnum.NOT_STARTED.getCode());
            //创建人
            evalTaskDO.set("creator", evalParam.get("evaltaskcreator"));

            // Besides the copied values the task is stamped with tasksource 2, evalcat 1010,
            // status A, enable 1 and evaltaskstatus A; startUpUpdateEvalTaskStatus later moves
            // status to C and evaltaskstatus to the in-progress code.
            return evalTaskDO;
      }

      /**
       * Runs every applicable check instead of stopping at the first, so one call reports all
       * missing keys; checkType 1 is real-name and 2 is anonymous.
       */
      private static Map<String , Object> checkEvalTaskParam(Map<String , Object> evalParam , int checkType){
            Map<String , Object> checkResult = new HashMap<>();

            //校验管理组织
            checkEvalTaskParamBaseEmpty(evalParam , "org" , checkResult);
            // Keys common to both task kinds; each failure appends its key to the message and
            // forces success to false.
            checkEvalTaskParamBaseEmpty(evalParam , "adminorg" , checkResult);
            checkEvalTaskParamBaseEmpty(evalParam , "name" , checkResult);
            checkEvalTaskParamBaseEmpty(evalParam , "evalscen" , checkResult);
            checkEvalTaskParamBaseEmpty(evalParam , "autostart" , checkResult);
            checkEvalTaskParamBaseEmpty(evalParam , "autoend" , checkResult);
            checkEvalTaskParamBaseEmpty(evalParam , "planenddate" , checkResult);
            checkEvalTaskParamBaseEmpty(evalParam , "responsemode" , checkResult);
            checkEvalTaskParamBaseEmpty(evalParam , "allow" , checkResult);
            checkEvalTaskParamBaseEmpty(evalParam , "processmode" , checkResult);
            checkEvalTaskParamBaseEmpty(evalParam , "evaltemp" , checkResult);

            //提示信息内容         实名需要校验，匿名不需要校验
            if(checkType == 1){
                  // Only real-name tasks need notice text; the anonymous path never calls
                  // evalTaskMsgInfoSetValue.
                  checkEvalTaskParamBaseEmpty(evalParam , "evalnoticemsg" , checkResult);
            }
            //匿名时校验设置评价者方式
            if(checkType == 2){
                  // Anonymous tasks must say whether specific evaluators are set, because the
                  // checks below branch on it.
                  checkEvalTaskParamBaseEmpty(evalParam , "specificevaluator" , checkResult);

                  //匿名设置    是否存在
                  if(HRStringUtils.equals(String.valueOf(evalParam.get("anonmode")), "10")) {

                        // Account mode (anonmode 10) cannot work without the pre-generated
                        // accounts list.
                        checkEvalTaskParamBaseEmpty(evalParam, "evalaccountanon", checkResult);
                  }

                  //设置了测评者时
                  if(HRStringUtils.equals(String.valueOf(evalParam.get("specificevaluator")), "10")){
                        // With specific evaluators (10), both the evaluation body choice and the
                        // anonymous mode must be supplied.
                        checkEvalTaskParamBaseEmpty(evalParam , "evalmainbody" , checkResult);
                        checkEvalTaskParamBaseEmpty(evalParam , "anonmode" , checkResult);

                        //设置了测评主体时，校验最多评价人数
                        if(!HRObjectUtils.isEmpty(evalParam.get("evalmainbody"))){
                              if(evalParam.get("evalmainbody").toString().equals("10")){
                                    //指定当前测评内容下，评价者最高可评价人数
                                    checkEvalTaskParamBaseEmpty(evalParam , "evaluatornummax" , checkResult);
                              }

                        }
                  }
            }

            // 检查开始时间
            if(Boolean.TRUE.equals(evalParam.get("autostart"))){
                  // Only auto-start tasks need a start date up front; manual starts get today's
                  // date from startUpUpdateEvalTaskStatus.
                  checkEvalTaskParamBaseEmpty(evalParam ,  "startdate" , checkResult);
            }
            // 没有校验失败时才标记成功
            if(!checkResult.containsKey("success")){
                  checkResult.put("success", true);
                  checkResult.put("message", "check param over");
            }
            return checkResult;
      }



      /*
       *      校验字段是否为空
       *      evalParam  输入
       *      checkKey  校验字段
       *      checkResult  校验结果
       *      return
       */
      private static Map<String , Object> checkEvalTaskParamBaseEmpty(Map<String , Object> evalParam , String checkKey , Map<String , Object> checkResult){
            // Appends the key text to any earlier message in the shared map, so messages
            // accumulate in check order, and the same map is returned for chaining.
            if(HRObjectUtils.isEmpty(evalParam.get(checkKey))){
                  StringBuilder checkStrBul = new StringBuilder();
                  checkStrBul.append(checkResult.get("message") == null ? "" : String.valueOf(checkResult.get("message")));
                  checkStrBul.append(checkKey);
                  checkStrBul.append("is null;");
                  checkResult.put("success", false);
                  checkResult.put("message", checkStrBul.toString());
            }
            return checkResult;
      }


      public DynamicObject evalTaskMsgInfoSetValue( DynamicObject contentDO,Map<String, Object> evalParam){

            //评价通知信息
            contentDO.set("evalnoticemsg",evalParam.get("evalnoticemsg"));
            //发送渠道
            //此处需要拼接成字符串
            List<String> sendchannels = (List<String>) evalParam.get("sendchannel");
            // The channel list is stored as one comma-joined string, e.g. ["1","3"] becomes "1,3";
            // a null list makes String.join throw NullPointerException.
            contentDO.set("sendchannel" , String.join(",", sendchannels));
            //邮件主题
            contentDO.set("emailtheme",evalParam.get("emailtheme"));
            //邮件内容
            contentDO.set("emailrichtext_tag",evalParam.get("emailrichtext"));
            //短信模板
            contentDO.set("smstemplate",evalParam.get("smstemplate"));
            //系统模板
            contentDO.set("systemplate",evalParam.get("systemplate"));

            return contentDO;
      }

      //指标关于测评领域外键信息刷新
      private void refIndicatorAreaInfo(DynamicObject tplDO, Long areaNewId,Long areaOldId){
            // Points every indicator that referenced the old area id at the area's new id, keeping
            // the indicator-to-area link intact after ids are regenerated.
            for (DynamicObject indicator : tplDO.getDynamicObjectCollection("indicatorentryentity")) {
                  // getLong yields a primitive, so the comparison with the Long argument unboxes
                  // and compares values, not references.
                  if((indicator.getLong("area")) == areaOldId){
                        indicator.set("area" , areaNewId);
                  }
            }
      }

      //指标关于指标分组外键信息刷新
      private void refIndicatorGroupInfo(DynamicObject tplDO, Long groupNewId,Long groupOldId){
            // Same relinking for indicator groups: indicators in the old group id now refer to the
            // new one.
            for (DynamicObject indicator : tplDO.getDynamicObjectCollection("indicatorentryentity")) {
                  if((indicator.getLong("group")) == groupOldId){
                        indicator.set("group" , groupNewId);
                  }
            }
      }

      //指标关于指标选项外键信息刷新
      private void refOptentryInfo(DynamicObject tplDO, Long indicatorNewId,Long indicatorOldId){
            // Same relinking for options: options owned by the old indicator id now refer to the
            // indicator's new id.
            for (DynamicObject optentry : tplDO.getDynamicObjectCollection("optentryentity")) {
                  if(optentry.getLong("indicator") == indicatorOldId){
                        optentry.set("indicator" , indicatorNewId);
                  }
            }
      }

      /**
       * Gives every template area, group, indicator and option a fresh id, fixes the references
       * between them, then copies them into a new content row on the task. Ids are changed on the
       * template object itself, so that object should not be reused as the stored template
       * afterwards. Example: area 100 gets new id N, indicators with area 100 are moved to N, and
       * the copied content then holds area N and indicators pointing to N.
       */
      public DynamicObject evalTaskTplInfoSetValue( DynamicObject tplDO,DynamicObject evalTaskDO){
            //重新生成测评领域的id，并刷新指标与测评领域的对应关系
            for (DynamicObject areaentryentityDO : tplDO.getDynamicObjectCollection("areaentryentity")) {
                  // Areas and groups are renumbered before indicators, and indicators before
                  // options, so each reference fix-up runs while the referencing rows still hold
                  // the old ids.
                  Long areaNewId =  ID.genLongId();
                  Long areaOldId = areaentryentityDO.getLong("id");
                  areaentryentityDO.set("id", areaNewId);
                  refIndicatorAreaInfo(tplDO, areaNewId, areaOldId);
            }
            //重新生成指标分组的id，并刷新指标与指标分组的对应关系
            for (DynamicObject groupsubentryDO : tplDO.getDynamicObjectCollection("groupentryentity")) {
                  Long groupNewId =  ID.genLongId();
                  Long groupOldId = groupsubentryDO.getLong("id");
                  groupsubentryDO.set("id", groupNewId);
                  refIndicatorGroupInfo(tplDO, groupNewId, groupOldId);
            }
            //指标刷新
            for (DynamicObject indicator : tplDO.getDynamicObjectCollection("indicatorentryentity")) {
                  Long indicatorNewId =  ID.genLongId();
                  Long indicatorOldId = indicator.getLong("id");
                  indicator.set("id", indicatorNewId);
                  refOptentryInfo(tplDO, indicatorNewId, indicatorOldId);
            }
            //指标选项刷新
            for (DynamicObject optentry : tplDO.getDynamicObjectCollection("optentryentity")) {
                  // Options are renumbered last because nothing else in the template refers to an
                  // option id.
                  Long optentryNewId =  ID.genLongId();
                  Long optentryOldId = optentry.getLong("id");
                  optentry.set("id", optentryNewId);
            }
            evalTaskDO.getDynamicObjectCollection("contententryentity");
            // The task gets a new content row; both create methods then take get(0), which assumes
            // the task had no content row before this call.
            DynamicObject contentDO = evalTaskDO.getDynamicObjectCollection("contententryentity").addNew();

            //测评任务内容标题
            contentDO.set("contentname", evalTaskDO.getString("name"));
            //测评模板
            contentDO.set("evaltemp", tplDO.getLong("id"));
            //指标评价方法
            contentDO.set("indicatorevaltype", tplDO.getLong("indicatorevaltype"));
            //算分方法
            contentDO.set("calcmethod", tplDO.getString("calcmethod"));
            //分数
            contentDO.set("score", tplDO.getLong("score"));
            //最小评价级差
            contentDO.set("scoreaccuracy", tplDO.getLong("scoreaccuracy"));
            //分数进位方式
            contentDO.set("carrytype", tplDO.getLong("carrytype"));
            //继承末级指标总分
            contentDO.set("needtotal",tplDO.get("needtotal"));

            //测评领域
            for (DynamicObject areaentryentityDO : tplDO.getDynamicObjectCollection("areaentryentity")) {
                  // Copies each template area property by name, except multilanguagetext, into a
                  // new areasubentry row; the ids copied are the fresh ones generated above.
                  DynamicObject areasubentryDO = contentDO.getDynamicObjectCollection("areasubentry").addNew();
                  for (IDataEntityProperty property : areaentryentityDO.getDynamicObjectType().getProperties()) {
                        String name = property.getName();
                        if (!HRStringUtils.equals(name, "multilanguagetext")) {
                              areasubentryDO.set(name, areaentryentityDO.get(name));
                        }
                  }
            }

            //指标分组
            for (DynamicObject groupentryentityDO : tplDO.getDynamicObjectCollection("groupentryentity")) {
                  // Groups are copied the same way into groupsubentry.
                  DynamicObject groupentryDO = contentDO.getDynamicObjectCollection("groupsubentry").addNew();
                  for (IDataEntityProperty property : groupentryentityDO.getDynamicObjectType().getProperties()) {
                        String name = property.getName();
                        if (!HRStringUtils.equals(name, "multilanguagetext")) {
                              groupentryDO.set(name, groupentryentityDO.get(name));
                        }
                  }
            }

            //测评指标
            for (DynamicObject indicatorentryentityDO : tplDO.getDynamicObjectCollection("indicatorentryentity")) {
                  // Indicators are copied into indicatorsubentry, carrying the already relinked
                  // area and group ids.
                  DynamicObject indicatorsubentryDO = contentDO.getDynamicObjectCollection("indicatorsubentry").addNew();
                  for (IDataEntityProperty property : indicatorentryentityDO.getDynamicObjectType().getProperties()) {
                        String name = property.getName();
                        if (!HRStringUtils.equals(name, "multilanguagetext")) {
                              indicatorsubentryDO.set(name, indicatorentryentityDO.get(name));
                        }
                  }
            }

            //指标选项
            for (DynamicObject optentryentityDO : tplDO.getDynamicObjectCollection("optentryentity")) {
                  // Options are copied into optsubentry, carrying the relinked indicator ids.
                  DynamicObject optsubentryDO = contentDO.getDynamicObjectCollection("optsubentry").addNew();
                  for (IDataEntityProperty property : optentryentityDO.getDynamicObjectType().getProperties()) {
                        String name = property.getName();
                        if (!HRStringUtils.equals(name, "multilanguagetext")) {
                              optsubentryDO.set(name, optentryentityDO.get(name));
                        }
                  }
            }

            return evalTaskDO;
      }

      /**
       * Creates a staging task from a template: older staging tasks for the same template are
       * deleted first, so at most one per template remains after each call.
       */
      @Override
      public DynamicObject createEvalTaskByTpl(Long evalTplId) {

            //删除该模板之前暂存的测评任务
            this.deleteTplEvalTaskByTplId(evalTplId);

            DynamicObject tplDO = TPL_DOMAIN_SERVICE.queryTplDynamicObjId(evalTplId);

            DynamicObject evalTaskDO = HR_BASE_SERVICE_HELPER.generateEmptyDynamicObject();

            evalTaskDO = this.evalTaskTplInfoSetValue( tplDO,  evalTaskDO);
            evalTaskDO.set("name", "sysTplTask");
            // 模板暂存任务状态
            evalTaskDO.set("evaltaskstatus", 'S');
            HR_BASE_SERVICE_HELPER.saveOne(evalTaskDO);

            return evalTaskDO;
      }

      /**
       * Loads every staging task with its content template references and deletes each task whose
       * content rows include the given template.
       */
      @Override
      public void deleteTplEvalTaskByTplId(Long evalTplId) {

            QFilter qFilter = new QFilter("evaltaskstatus", "=" , 'S');
            DynamicObject[] taskDOs = HR_BASE_SERVICE_HELPER.query("status,contententryentity,contententryentity.evaltemp", new QFilter[]{qFilter});
            for(DynamicObject evalTaskDo : taskDOs){
                  DynamicObjectCollection contentColl = evalTaskDo.getDynamicObjectCollection("contententryentity");
                  for(DynamicObject contentDO : contentColl){
                        // getLong returns a primitive, so this compares numeric values; a null
                        // evalTplId would fail on unboxing.
                        if(contentDO.getLong("evaltemp.id") == evalTplId){
                              HR_BASE_SERVICE_HELPER.deleteOne(evalTaskDo);
                        }
                  }
            }
      }

      /**
       * Returns task id to evaltaskstatus for the ids found; ids with no record are simply absent
       * from the map.
       */
      @Override
      public Map<Long, String> queryByIds(List<Long> taskIds) {
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("bes_evaltask");
            QFilter filter = new QFilter("id", "in", taskIds);
            DynamicObject[] taskDys = hrBaseServiceHelper.query("id,evaltaskstatus", filter.toArray());
            Map<Long, String> idAndStatus = new HashMap(taskDys.length);
            for (DynamicObject taskDy : taskDys) {
                  idAndStatus.put(taskDy.getLong("id"), taskDy.getString("evaltaskstatus"));
            }
            return idAndStatus;
      }

      /**
       * Loads one task with only the listed content and indicator fields, enough for callers that
       * need the object type and indicator classification.
       */
      @Override
      public DynamicObject queryById(Long taskId) {
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("bes_evaltask");
            QFilter filter = new QFilter("id", "=", taskId);
            return hrBaseServiceHelper.queryOne("contententryentity.id,contententryentity.indicatorevaltype,contententryentity.evaledobjtype,indicatorsubentry.areacode,indicatorsubentry.indicatortype,indicatorsubentry.indicatorclassify", filter.toArray());
      }

      /**
       * Thin delegation to the entity service; no status handling happens here.
       */
      @Override
      public void save(DynamicObject evalTask) {
            evalTaskEntityService.save(evalTask);
      }

      /**
       * Loads full task objects by id, then runs the same batch start path used by the page and
       * the scheduler.
       */
      @Override
      public void startUpEvalTask(List<Long> ids) {
            DynamicObject[] evalTaskArr = getDynamicArrByIds(ids);
            pageStartUpEvalTaskBatch(evalTaskArr);
      }

      /**
       * Sets the paused status and saves; subtasks and tracking rows are not touched.
       */
      @Override
      public void suspendEvalTask(List<Long> ids) {
            DynamicObject[] evalTaskArr = getDynamicArrByIds(ids);
            pageSuspendEvalTask(evalTaskArr);
      }

      /**
       * Passes scheduleComplete false, so tasks completed this way that had autoend on get it
       * switched off.
       */
      @Override
      public void completedEvalTask(List<Long> ids) {
            DynamicObject[] evalTaskArr = getDynamicArrByIds(ids);
            pageCompletedEvalTask(evalTaskArr, false);
      }

      /**
       * Deletes directly through the entity service without any status checks in this method.
       */
      @Override
      public void deleteEvalTaskById(List<Long> ids) {
            evalTaskEntityService.delete(ids.toArray());
      }

      /**
       * param maps task id to termination reason; the reasons are written onto the loaded tasks
       * and the endevaltask operation then runs on them.
       */
      @Override
      public OperationResult terminateEvalTask(Map<Long, Object> param) {
            Set<Long> taskIds = param.keySet();
            QFilter taskFilter = new QFilter("id", "in", taskIds);
            DynamicObject[] taskArr = evalTaskEntityService.query("terminatersn,enddate,evaltaskstatus,modifier,modifytime", taskFilter.toArray());
            for (DynamicObject taskObj : taskArr) {
                  // Ids in param with no stored task are ignored because only loaded tasks are
                  // iterated.
                  taskObj.set("terminatersn", param.get(taskObj.getLong("id")));
            }
            return OperationServiceHelper.executeOperate("endevaltask", "bes_evaltask", taskArr, getOption());
      }

      /**
       * Builds the option passed to the bes_evaltask operations run from this class, with
       * ishasright and skip_task_source_validate set as strings.
       */
      private OperateOption getOption() {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", "true");
            operateOption.setVariableValue("skip_task_source_validate", "1");
            return operateOption;
      }

      @Override
      public OperationResult completedEvalTaskByOp(List<Long> ids) {
            // Runs the complete operation by primary key with the shared option.
            return OperationServiceHelper.executeOperate("complete", "bes_evaltask", ids.toArray(), getOption());
      }

      @Override
      public OperationResult adjustTaskEndDate(Map<Long, Date> param) {
            Set<Long> taskIds = param.keySet();
            // The id-to-date map is sent to the dochangedeadline operation as a JSON string under
            // SetIdAndDateInfo, while the ids are also passed as the keys to operate on.
            String jsonObject = SerializationUtils.toJsonString(param);
            OperateOption option = getOption();
            option.setVariableValue("SetIdAndDateInfo", jsonObject);
            return OperationServiceHelper.executeOperate("dochangedeadline", "bes_evaltask", taskIds.toArray(), option);
      }


      @Override
      public void pageStartUpEvalTask(DynamicObject evalTaskObj) {
            // Single-task start goes through the batch method so both paths share one order of
            // steps.
            pageStartUpEvalTaskBatch(new DynamicObject[]{evalTaskObj});
      }


      @Override
      public void pageStartUpEvalTaskBatch(DynamicObject[] evalTaskArr) {
            try {
                  // Order matters: status is saved first, subtasks and tracking rows are then
                  // built from the saved tasks, and counters are filled last from what the
                  // services produced.
                  startUpUpdateEvalTaskStatus(evalTaskArr);
                  // Role assignment runs on the shared BES pool without being awaited, so it can
                  // finish after this method returns and its failures do not reach the catch
                  // below.
                  BESThreadExecutor.execute(() -> {
                        addEvaluatorToRole(evalTaskArr);
                  }, BESUnifiedTaskTypeEnum.BES_EVALTASKDOMAINSERVICEIMPL_POOL);
                  generateEvalSubTaskAndTrackObj(evalTaskArr);
                  updateEvalProgress(Lists.newArrayList(evalTaskArr));
            } catch (Exception e) {
                  log.error("EvalTaskDomainServiceImpl.pageStartUpEvalTaskBatch", e);
                  // Any failure is logged and replaced by a localized business exception, so
                  // callers see a generic start error rather than the cause.
                  throw new KDBizException(ResManager.loadKDString("测评任务启动异常，请联系管理员。", "EvalTaskDomainServiceImpl_4", "hrmp-bes-business"));
            }
      }

      @Override
      public void generateEvalSubTaskAndTrackObj(DynamicObject[] evalTaskArr) {
            // Employee data is gathered once for all internal evaluators in the batch and shared
            // by subtask and tracking creation; subtasks are created before tracking rows.
            List<DynamicObject> evalTaskList = Lists.newArrayList(evalTaskArr);
            EvalTaskDependOnDbData evalTaskDependOnDbData = queryDbDataByEvalTask(evalTaskList);
            evalSubTaskDomainService.createEvalSubTaskByEvalTaskObj(evalTaskList, evalTaskDependOnDbData);
            trackDomainService.createTrackEvalObj(evalTaskList, evalTaskDependOnDbData);
      }

      /**
       * 计算评价结果
       *
       * @param evalTaskList
       */
      private void calcEvalTaskResult(List<DynamicObject> evalTaskList) {
            // Object results are calculated before evaluator results; refreshEvalResult runs this
            // before counting progress.
            log.info("EvalTaskDomainServiceImpl.calcEvalTaskResult calcEvalObjResult begin");
            // 计算评价对象结果
            trackDomainService.calcEvalObjResult(evalTaskList);
            log.info("EvalTaskDomainServiceImpl.calcEvalTaskResult calcEvalObjResult end");
            log.info("EvalTaskDomainServiceImpl.calcEvalTaskResult calcEvaluatorResult begin");
            // 计算评价者结果
            trackDomainService.calcEvaluatorResult(evalTaskList);
            log.info("EvalTaskDomainServiceImpl.calcEvalTaskResult calcEvaluatorResult end");
      }


      /**
       * Fills the task counters from the services, lets the track service update its own progress,
       * then saves all tasks in one update.
       */
      public void updateEvalProgress(List<DynamicObject> evalTaskList) {
            List<Long> evalTaskIdList = DynamicObjectIdUtils.getIds(evalTaskList);
            Map<Long, Pair<Integer, Integer>> evalTotalProgress =
                    evalSubTaskDomainService.getEvalTotalProgressByEvalTask(evalTaskIdList);
            for (DynamicObject evalTaskObj : evalTaskList) {
                  long evalTaskId = evalTaskObj.getLong("id");
                  Pair<Integer, Integer> oneEvalTotalProgress = evalTotalProgress.get(evalTaskId);
                  if (oneEvalTotalProgress != null) {
                        // Left is total subtasks and right is completed ones; a task missing from
                        // the map keeps its current values.
                        evalTaskObj.set("totalsubtask", oneEvalTotalProgress.getLeft());
                        evalTaskObj.set("completedsubtask", oneEvalTotalProgress.getRight());
                  }
            }

            Map<Long, Integer> evalEvaluatorNum = trackDomainService.getEvalEvaluatorNum(evalTaskIdList);
            for (DynamicObject evalTaskObj : evalTaskList) {
                  long evalTaskId = evalTaskObj.getLong("id");
                  // evalobjnum is filled from getEvalEvaluatorNum and evalnum from
                  // getEvalEvalObjNum: despite their names, the first counts the evaluated-object
                  // rows and the second the evaluator rows. A task missing from either map gets
                  // null written.
                  evalTaskObj.set("evalobjnum", evalEvaluatorNum.get(evalTaskId));
            }

            Map<Long, Integer> evalEvalObjNum = trackDomainService.getEvalEvalObjNum(evalTaskIdList);
            for (DynamicObject evalTaskObj : evalTaskList) {
                  long evalTaskId = evalTaskObj.getLong("id");
                  evalTaskObj.set("evalnum", evalEvalObjNum.get(evalTaskId));
            }

            trackDomainService.updateTrackProgress(evalTaskList);

            OperateOption operateOption = OperateOption.create();
            // SaveServiceHelper.update runs with updateModifyDate set to false for this counters
            // refresh.
            operateOption.setVariableValue("updateModifyDate", "false");

            SaveServiceHelper.update(evalTaskList.toArray(new DynamicObject[0]), operateOption);
      }

      private EvalTaskDependOnDbData queryDbDataByEvalTask(List<DynamicObject> evalTaskList) {
            // Walks task, content rows, real evaluator relation rows and their inevaluator values
            // to collect internal evaluator employee ids; duplicates are allowed here and removed
            // later by a set.
            List<Long> employeeIds = evalTaskList.stream()
                    .flatMap(evalTask -> evalTask.getDynamicObjectCollection("contententryentity").stream()
                            .flatMap(contentEntry -> contentEntry.getDynamicObjectCollection("evaluatorrealsubentry").stream()
                                    .flatMap(evaluatorRealEntry -> evaluatorRealEntry.getDynamicObjectCollection("inevaluator").stream()
                                            .map(obj -> obj.getLong("fbasedataid_id")))
                            )
                    ).collect(Collectors.toList());
            return getEvalTaskDependOnDbData(employeeIds);
      }

      private EvalTaskDependOnDbData queryDbDataByUser() {
            // Used at submit time when no evaluators were specified: only the current user's
            // employee is looked up; with no employee an empty data object is returned.
            Long currUserEmployeeId = BesHRPIPersonService.getCurrUserEmployeeId();
            if (currUserEmployeeId != null) {
                  return getEvalTaskDependOnDbData(Lists.newArrayList(currUserEmployeeId));
            }
            return new EvalTaskDependOnDbData();
      }

      /**
       * Builds the employee-to-user map and an employee info map holding position data plus phone
       * and email from the first contact record.
       */
      private EvalTaskDependOnDbData getEvalTaskDependOnDbData(List<Long> employeeIds) {
            EvalTaskDependOnDbData dbData = new EvalTaskDependOnDbData();
            Map<Long, Long> employeeIdUserMap = Maps.newHashMap();
            Map<Long, Map<String, Object>> employeeInfoMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(employeeIds)) {
                  HashSet<Long> employeeSet = new HashSet<>(employeeIds);
                  employeeIdUserMap = BesHRPIPersonService.queryEmployeeUserRelByEmployeeIds(employeeSet);

                  Map<Long, List<DynamicObject>> empPosOrgRelMap = BesHRPIPersonService.queryEmpPosOrgRelByEmployeeId(employeeSet);
                  Map<Long, List<DynamicObject>> perContactMap = BesHRPIPersonService.queryPerContactByEmployeeId(employeeSet);

                  for (Long employeeId : employeeSet) {
                        Map<String, Object> employeeInfo = new HashMap<>(16);
                        List<DynamicObject> empPosOrgRelList = empPosOrgRelMap.get(employeeId);
                        // 优先主任职经历
                        Optional<DynamicObject> primaryEmpPosOrgRelOp = empPosOrgRelList.stream()
                                .filter(dy -> dy.getBoolean("isprimary")).findAny();
                        if (primaryEmpPosOrgRelOp.isPresent()) {
                              setEmpPosOrgInfo(employeeInfo, primaryEmpPosOrgRelOp.get());
                        } else {
                              // 开始日期最大的
                              empPosOrgRelList.stream()
                                      .max(Comparator.comparing(dy -> dy.getDate("startdate")))
                                      .ifPresent(empPosOrgRelDO -> setEmpPosOrgInfo(employeeInfo, empPosOrgRelDO));
                        }

                        List<DynamicObject> perContactList = perContactMap.get(employeeId);
                        // Phone and email are added only when a contact record exists; the
                        // position data computed above is kept either way.
                        if (CollectionUtils.isNotEmpty(perContactList)) {
                              DynamicObject perContactDO = perContactList.get(0);
                              employeeInfo.put("phone", perContactDO.getString("phone"));
                              employeeInfo.put("email", perContactDO.getString("busemail"));
                        }
                        employeeInfoMap.put(employeeId, employeeInfo);
                  }
            }
            dbData.setEmployeeUserIdMap(employeeIdUserMap);
            dbData.setEmployeeInfoMap(employeeInfoMap);
            return dbData;
      }

      /**
       * Copies display names of company, department, position and job, plus employee name and
       * number, into the info map under fixed keys the services read.
       */
      private void setEmpPosOrgInfo(Map<String, Object> employeeInfo, DynamicObject empPosOrgRelDO) {
            employeeInfo.put("company", empPosOrgRelDO.getString("company.name"));
            employeeInfo.put("adminorg", empPosOrgRelDO.getString("adminorg.name"));
            employeeInfo.put("position", empPosOrgRelDO.getString("position.name"));
            employeeInfo.put("job", empPosOrgRelDO.getString("job.name"));
            employeeInfo.put("name", empPosOrgRelDO.getString("employee.name"));
            employeeInfo.put("number", empPosOrgRelDO.getString("employee.empnumber"));
      }


      private void startUpUpdateEvalTaskStatus(DynamicObject[] evalTaskArr) {
            for (DynamicObject evalTaskObj : evalTaskArr) {
                  // 测评中
                  evalTaskObj.set("evaltaskstatus", EvalTaskStatusEnum.IN_PROGRESS.getCode());
                  // 评价任务状态
                  evalTaskObj.set("status", "C");
                  String autoStart = evalTaskObj.getString("autostart");
                  // For manual starts (autostart 0) the actual start date becomes now; auto-start
                  // tasks keep the planned date set at creation.
                  if ("0".equals(autoStart)) {
                        evalTaskObj.set("startdate", HRDateTimeUtils.getNowDate());
                  }
            }
            // Saved here so the subtask and tracking creation that follows in
            // pageStartUpEvalTaskBatch sees the started tasks.
            evalTaskEntityService.save(evalTaskArr);
      }

      @Override
      public void pageSuspendEvalTask(DynamicObject[] evalTaskArr) {
            // Only the status changes on pause; subtasks and tracking rows are left as they are.
            updateStatus(evalTaskArr, EvalTaskStatusEnum.PAUSED.getCode());
            evalTaskEntityService.save(evalTaskArr);
      }

      private void updateStatus(DynamicObject[] evalTaskArr, String evalTaskStatus) {
            for (DynamicObject evalTask : evalTaskArr) {
                  // Writes the same status code to every task; saving is the caller's job.
                  evalTask.set("evaltaskstatus", evalTaskStatus);
            }
      }

      private DynamicObject[] getDynamicArrByIds(List<Long> ids) {
            QFilter qFilter = new QFilter("id", "in", ids);
            // Loads complete objects with all entries, which the lifecycle paths need, unlike the
            // projected queries elsewhere.
            return evalTaskEntityService.loadDynamicObjectArray(qFilter.toArray());
      }

      @Override
      public void pageCompletedEvalTask(DynamicObject[] evalTaskArr, boolean scheduleComplete) {
            // Splits tasks into waiver process mode (true) and all others (false); groupingBy only
            // creates keys that occur, so one of the two lists may be missing from the map.
            Map<Boolean, List<DynamicObject>> evalTaskParByProcessMode = Arrays.stream(evalTaskArr)
                    .collect(Collectors.groupingBy(obj -> ProcessModeEnum.WAIVER.getCode().equals(obj.getString("processmode"))));
            // Subtasks are completed before tracking rows, and both before the task status is
            // saved.
            evalSubTaskDomainService.completeEvalSubTask(evalTaskParByProcessMode);
            trackDomainService.completeEvalSubTask(evalTaskParByProcessMode);

            // Stamps end date and completed status on the in-memory tasks and saves them.
            updateCompleteStatusAndDate(evalTaskArr, scheduleComplete);
            List<Long> evalTaskIdList = DynamicObjectIdUtils.getIds(evalTaskArr);
            // Tasks are reloaded by id so the result refresh works on freshly loaded full objects
            // after the status save.
            refreshEvalResult(getDynamicArrByIds(evalTaskIdList));

            // 生成评价报告
            List<Long> evalTaskIds = Arrays.stream(evalTaskArr).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            // Report generation is dispatched to the soeem IEvalReportService with the completed
            // task ids, after results have been refreshed.
            DispatchServiceHelper.invokeBizService("sihc", "soeem", "IEvalReportService", "generateEvalReport", new Object[]{evalTaskIds});
      }

      private void updateCompleteStatusAndDate(DynamicObject[] evalTaskArr, boolean scheduleComplete) {
            for (DynamicObject evalTaskObj : evalTaskArr) {
                  String autoEnd = evalTaskObj.getString("autoend");
                  boolean autoEndFlag = "1".equals(autoEnd);
                  // Only a manual completion of an auto-end task switches autoend off; the
                  // scheduler passes true so its tasks keep the flag.
                  if (!scheduleComplete && autoEndFlag) {
                        autoEndNo(evalTaskObj);
                  }
                  evalTaskObj.set("enddate", HRDateTimeUtils.getNowDate());
                  evalTaskObj.set("evaltaskstatus", EvalTaskStatusEnum.COMPLETED.getCode());
            }
            evalTaskEntityService.save(evalTaskArr);
      }

      /**
       * 非定时完成时关闭自动结束
       *
       * @param dataEntity
       */
      private static void autoEndNo(DynamicObject dataEntity) {
            // 自动结束
            dataEntity.set("autoend", "0");
      }

      @Override
      public DynamicObject[] queryTaskDynamicObjByBodyIds(List<Long> evalBodyIdList) {
            // Finds enabled tasks whose relation rows reference any of the given evaluation
            // bodies, returning ids, names and the body field.
            QFilter qFilter = new QFilter("contententryentity.evaluatorrealsubentry.evalbody", "in", evalBodyIdList);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            qFilter.and(enableFilter);
            return HR_BASE_SERVICE_HELPER.queryOriginalArray("id,name,contententryentity.evaluatorrealsubentry.evalbody", qFilter.toArray());
      }

      @Override
      public DynamicObject[] queryTaskDynamicObjByBodyId(Long evalBodyId) {
            // Single-body variant of the previous query, using the helper's normal query instead
            // of queryOriginalArray.
            QFilter qFilter = new QFilter("contententryentity.evaluatorrealsubentry.evalbody", "=", evalBodyId);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            qFilter.and(enableFilter);
            return HR_BASE_SERVICE_HELPER.query("id,name,contententryentity.evaluatorrealsubentry.evalbody", qFilter.toArray());
      }

      @Override
      public DynamicObject getEvalTaskOriginByContentId(Long evalTaskId, Long evalContentId) {
            // Both overloads delegate to the entity service, which returns a record holding the
            // content fields read by the type and no-login lookups.
            return evalTaskEntityService.queryOriginEvalTaskByContentId(evalTaskId, evalContentId);
      }

      @Override
      public DynamicObject getEvalTaskOriginByContentId(Long evalTaskId) {
            return evalTaskEntityService.queryOriginEvalTaskByContentId(evalTaskId);
      }

      @Override
      public EvaluatorTypeEnum getEvaluatorTypeEnumByTask(Long evalContentId) {
            // Uses no task id and relies on the content id alone to find the record.
            return getEvaluatorTypeEnumByTask(null, evalContentId);
      }

      @Override
      public EvaluatorTypeEnum getEvaluatorTypeEnumByTask(Long evalTaskId, Long evalContentId) {
            // Loads the content record and maps its codes to an evaluator type.
            DynamicObject evalTaskOrigin = getEvalTaskOriginByContentId(evalTaskId, evalContentId);
            return getEvaluatorTypeEnumByContentObj(evalTaskOrigin);
      }

      @Override
      public EvaluatorTypeEnum getEvaluatorTypeEnumByContentObj(DynamicObject evalTaskContentOrigin) {
            // Maps real/anonymous, specific-evaluator, anonymous mode and evaluation body codes to
            // a type; any combination not listed leaves the result null, so callers must handle
            // null.
            EvaluatorTypeEnum evaluatorTypeEnum = null;
            String realAnonymous = evalTaskContentOrigin.getString("realorcryptonym");
            String evalMainBody = evalTaskContentOrigin.getString("evalmainbody");
            String specificEvaluator = evalTaskContentOrigin.getString("specificevaluator");
            if ("1".equals(realAnonymous)) {
                  if ("10".equals(specificEvaluator)) {
                        if ("10".equals(evalMainBody)) {
                              evaluatorTypeEnum = EvaluatorTypeEnum.REAL_USER_MAIN_BODY;
                        }
                        if ("20".equals(evalMainBody)) {
                              evaluatorTypeEnum = EvaluatorTypeEnum.REAL_USER_NO_MAIN_BODY;
                        }
                  }
                  // Specific-evaluator 20 means no evaluators were set, and then the evaluation
                  // body code does not matter.
                  if ("20".equals(specificEvaluator)) {
                        evaluatorTypeEnum = EvaluatorTypeEnum.REAL_NO_EVALUATOR;
                  }
            } else if ("2".equals(realAnonymous)) {
                  if ("10".equals(specificEvaluator)) {
                        // Anonymous mode 10 yields the account types and 20 the plain anonymous
                        // types; e.g. codes 2, 10, 20, 10 give ANON_MAIN_BODY.
                        String anonMode = evalTaskContentOrigin.getString("anonmode");
                        if ("10".equals(anonMode)) {
                              if ("10".equals(evalMainBody)) {
                                    evaluatorTypeEnum = EvaluatorTypeEnum.ANON_ACCOUNT_MAIN_BODY;
                              }
                              if ("20".equals(evalMainBody)) {
                                    evaluatorTypeEnum = EvaluatorTypeEnum.ANON_ACCOUNT_NO_MAIN_BODY;
                              }
                        }
                        if ("20".equals(anonMode)) {
                              if ("10".equals(evalMainBody)) {
                                    evaluatorTypeEnum = EvaluatorTypeEnum.ANON_MAIN_BODY;
                              }
                              if ("20".equals(evalMainBody)) {
                                    evaluatorTypeEnum = EvaluatorTypeEnum.ANON_NO_MAIN_BODY;
                              }
                        }
                  }

                  if ("20".equals(specificEvaluator)) {
                        evaluatorTypeEnum = EvaluatorTypeEnum.ANON_NO_EVALUATOR;
                  }
            }
            return evaluatorTypeEnum;
      }

      /**
       * Same mapping as the record-based method, for callers that already hold the four codes; the
       * two tables have to be kept identical.
       */
      public static EvaluatorTypeEnum getEvaluatorTypeEnumByContentObj(String realAnonymous, String evalMainBody, String specificEvaluator, String anonMode) {
            EvaluatorTypeEnum evaluatorTypeEnum = null;
            if ("1".equals(realAnonymous)) {
                  if ("10".equals(specificEvaluator)) {
                        if ("10".equals(evalMainBody)) {
                              evaluatorTypeEnum = EvaluatorTypeEnum.REAL_USER_MAIN_BODY;
                        }
                        if ("20".equals(evalMainBody)) {
                              evaluatorTypeEnum = EvaluatorTypeEnum.REAL_USER_NO_MAIN_BODY;
                        }
                  }
                  if ("20".equals(specificEvaluator)) {
                        evaluatorTypeEnum = EvaluatorTypeEnum.REAL_NO_EVALUATOR;
                  }
            } else if ("2".equals(realAnonymous)) {
                  if ("10".equals(specificEvaluator)) {
                        if ("10".equals(anonMode)) {
                              if ("10".equals(evalMainBody)) {
                                    evaluatorTypeEnum = EvaluatorTypeEnum.ANON_ACCOUNT_MAIN_BODY;
                              }
                              if ("20".equals(evalMainBody)) {
                                    evaluatorTypeEnum = EvaluatorTypeEnum.ANON_ACCOUNT_NO_MAIN_BODY;
                              }
                        }
                        if ("20".equals(anonMode)) {
                              if ("10".equals(evalMainBody)) {
                                    evaluatorTypeEnum = EvaluatorTypeEnum.ANON_MAIN_BODY;
                              }
                              if ("20".equals(evalMainBody)) {
                                    evaluatorTypeEnum = EvaluatorTypeEnum.ANON_NO_MAIN_BODY;
                              }
                        }
                  }
                  if ("20".equals(specificEvaluator)) {
                        evaluatorTypeEnum = EvaluatorTypeEnum.ANON_NO_EVALUATOR;
                  }
            }
            return evaluatorTypeEnum;
      }

      @Override
      public String getNoLoginSettingParam(Long evalTaskId, Long evalContentId) {
            // Loads the content record and applies the no-login rule below.
            DynamicObject evalTaskOrigin = evalTaskEntityService.queryOriginEvalTaskByContentId(evalTaskId, evalContentId);
            return getNoLoginSettingParam(evalTaskOrigin);
      }

      @Override
      public String getNoLoginSettingParam(DynamicObject evalTaskContentOrigin) {
            String realAnon = evalTaskContentOrigin.getString("realorcryptonym");
            String specificEvaluator = evalTaskContentOrigin.getString("specificevaluator");
            String anonMode = evalTaskContentOrigin.getString("anonmode");
            // A no-login setting only applies to anonymous content with specific evaluators in
            // anonymous mode 20; every other combination returns the empty string.
            if ("2".equals(realAnon) && "10".equals(specificEvaluator) && "20".equals(anonMode)) {
                  return evalTaskContentOrigin.getString("nologinsetting");
            }
            return "";
      }
      @Override
      public void refreshEvalResult(List<Long> evalTaskIds) {
            log.info("EvalTaskDomainServiceImpl.refreshEvalResult param: {}", evalTaskIds);
            // Loads full tasks by id and reuses the array-based refresh, including its
            // transaction.
            refreshEvalResult(getDynamicArrByIds(evalTaskIds));
      }



      @Override
      public void noSpecificEvaluatorSubmit(Map<Long, List<DynamicObject>> contentIdEvalSubTaskMap, String evaluatorType) {
            // Any one content id is enough to find the task, so all keys of the map must belong to
            // the same task; an empty map yields 0 and returns without work.
            Long evalContentId = contentIdEvalSubTaskMap.keySet().stream()
                    .findAny()
                    .orElseGet(() -> 0L);
            if (evalContentId == 0L) {
                  return;
            }
            DynamicObject evalTaskObj = getEvalTaskByContentId(evalContentId);
            // Evaluator generation runs in one required transaction; any failure marks it for
            // rollback and is rethrown.
            try (TXHandle txHandle = TX.required("noSpecificEvaluatorSubmit")) {
                  try {
                        // Only the two no-evaluator types generate evaluators; other type codes do
                        // nothing inside the transaction.
                        if (EvaluatorTypeEnum.REAL_NO_EVALUATOR.getCode().equals(evaluatorType)) {
                              realGeneratorEvaluator(contentIdEvalSubTaskMap, evalTaskObj);
                        }
                        if (EvaluatorTypeEnum.ANON_NO_EVALUATOR.getCode().equals(evaluatorType)) {
                              anonGeneratorEvaluator(contentIdEvalSubTaskMap, evalTaskObj);
                        }
                  } catch (Exception exception) {
                        txHandle.markRollback();
                        log.error("EvalTaskDomainServiceImpl noEvaluatorGeneratorSubTask error: ", exception);
                        throw exception;
                  }
            }
      }

      /**
       * For real-name content with no specified evaluators, the submitting user becomes the
       * evaluator: subtasks are completed with that user's data, linked to indicator groups, and
       * one evaluator row per content is generated.
       */
      private void realGeneratorEvaluator(Map<Long, List<DynamicObject>> contentIdEvalSubTaskMap, DynamicObject evalTaskObj) {
            EvalTaskDependOnDbData evalTaskDependOnDbData = queryDbDataByUser();
            List<DynamicObject> allEvalSubTaskList = Lists.newArrayListWithExpectedSize(128);
            List<DynamicObject> allNewEvaluatorList = Lists.newArrayListWithExpectedSize(8);
            Map<Long, DynamicObject> evalContentMap = getEvalContentMap(evalTaskObj);

            for (Map.Entry<Long, List<DynamicObject>> contentEvalSubTaskEntry : contentIdEvalSubTaskMap.entrySet()) {
                  List<DynamicObject> evalSubTaskList = contentEvalSubTaskEntry.getValue();
                  // The sub-task service fills the submitted subtasks from the task and the
                  // current user's employee data.
                  evalSubTaskDomainService.noEvaluatorRealSupplementaryValue(evalSubTaskList, evalTaskObj, evalTaskDependOnDbData);
                  Long contentId = contentEvalSubTaskEntry.getKey();
                  DynamicObject evalContent = evalContentMap.get(contentId);
                  DynamicObjectCollection indicatorColl = evalContent.getDynamicObjectCollection("indicatorsubentry");
                  for (DynamicObject oneEvalSubTask : evalSubTaskList) {
                        // Each subtask's entry rows receive the group of the indicator they score.
                        subTaskEntryByIndicator(indicatorColl, oneEvalSubTask);
                  }
                  allEvalSubTaskList.addAll(evalSubTaskList);
                  DynamicObject contentObj = evalContentMap.get(contentEvalSubTaskEntry.getKey());
                  DynamicObject newEvaluatorReal = trackDomainService.generatorRealOneEvaluator(evalSubTaskList, evalTaskObj, evalTaskDependOnDbData, contentObj);
                  if (newEvaluatorReal != null) {
                        allNewEvaluatorList.add(newEvaluatorReal);
                  }
            }
            // All subtasks are saved in one call and all new evaluator rows in another, after
            // every content has been processed.
            evalTaskEntityService.save(allEvalSubTaskList.toArray(new DynamicObject[0]));
            evaluatorAnonEntityService.save(allNewEvaluatorList.toArray(new DynamicObject[0]));
      }



      private void subTaskEntryByIndicator(DynamicObjectCollection indicatorColl, DynamicObject oneEvalSubTask) {
            // Entry rows are keyed by evalindicatorentryid; two rows for the same indicator make
            // toMap throw IllegalStateException.
            Map<Long, DynamicObject> subTaskMap = oneEvalSubTask.getDynamicObjectCollection("entryentity").stream()
                    .collect(Collectors.toMap(obj -> obj.getLong("evalindicatorentryid"), Function.identity()));
            for (DynamicObject indicator : indicatorColl) {
                  long indicatorId = indicator.getLong("id");
                  DynamicObject subTask = subTaskMap.get(indicatorId);
                  if (subTask != null) {
                        // Example: the entry row scoring indicator 7 gets indicator 7's group id
                        // in groupentryid; indicators with no entry row are skipped.
                        subTask.set("groupentryid", indicator.get("group"));
                  }
            }
      }

      private Map<Long, DynamicObject> getEvalContentMap(DynamicObject evalTaskObj) {
            // Content row id to row; content ids are unique within a task, so toMap does not meet
            // duplicates here.
            return evalTaskObj.getDynamicObjectCollection("contententryentity").stream()
                    .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
      }

      private DynamicObject getEvalTaskByContentId(Long evalContentId) {
            QFilter contentIdFilter = new QFilter("contententryentity.id", "=", evalContentId);
            DynamicObject[] evalTaskArr = evalTaskEntityService.loadDynamicObjectArray(new QFilter[]{contentIdFilter});
            // Returns the first matching task; with no match the array is empty and indexing
            // throws, so the content id must exist.
            return evalTaskArr[0];
      }

      private void anonGeneratorEvaluator(Map<Long, List<DynamicObject>> contentIdEvalSubTaskMap, DynamicObject evalTaskObj) {
            long evalTaskId = evalTaskObj.getLong("id");
            // One serial number is drawn per submission under a distributed lock and shared by
            // every content in it, so each generated anonymous evaluator gets the same formatted
            // number.
            int maxSerialNum = getSerialNumByEvalTaskId(evalTaskId);
            String evaluatorNumber = NumUtil.formatNumber(maxSerialNum);
            Map<Long, DynamicObject> evalContentMap = getEvalContentMap(evalTaskObj);
            List<DynamicObject> allEvalSubTaskList = Lists.newArrayListWithExpectedSize(128);
            List<DynamicObject> allNewEvaluatorList = Lists.newArrayListWithExpectedSize(8);
            contentIdEvalSubTaskMap.forEach((evalContentId, evalSubTaskList) -> {
                  // The sub-task service fills the subtasks with the shared anonymous evaluator
                  // number.
                  evalSubTaskDomainService.noEvaluatorAnonSupplementaryValue(evalSubTaskList, evaluatorNumber);
                  DynamicObject evalContent = evalContentMap.get(evalContentId);
                  DynamicObjectCollection indicatorColl = evalContent.getDynamicObjectCollection("indicatorsubentry");
                  for (DynamicObject oneEvalSubTask : evalSubTaskList) {
                        subTaskEntryByIndicator(indicatorColl, oneEvalSubTask);
                  }
                  allEvalSubTaskList.addAll(evalSubTaskList);
                  DynamicObject contentObj = evalContentMap.get(evalContentId);
                  // One anonymous evaluator row is generated per content from its subtasks and the
                  // shared number.
                  DynamicObject newEvaluatorAnon = trackDomainService.generatorAnonOneEvaluator(evalSubTaskList, evalTaskObj, evaluatorNumber, contentObj);
                  allNewEvaluatorList.add(newEvaluatorAnon);
            });

            // Subtasks and new evaluator rows are saved in two batch calls after all contents are
            // processed.
            evalTaskEntityService.save(allEvalSubTaskList.toArray(new DynamicObject[0]));
            evaluatorAnonEntityService.save(allNewEvaluatorList.toArray(new DynamicObject[0]));
      }

      @Override
      public void recordAnswerData(Map<Long, List<DynamicObject>> contentIdEvalSubTaskMap) {
            RequestContext requestContext = RequestContext.get();
            log.info("recordAnswerData IP: {}, client: {}", requestContext.getLoginIP(), requestContext.getClient());
            // All submitted subtasks are flattened first so an empty submission can return early.
            List<DynamicObject> paramAllSubTaskList = contentIdEvalSubTaskMap.values().stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            if (kd.bos.orm.util.CollectionUtils.isEmpty(contentIdEvalSubTaskMap) || CollectionUtils.isEmpty(paramAllSubTaskList)) {
                  log.info("EvalTaskDomainServiceImpl.recordAnswerData subTaskList empty");
                  return;
            }
            Long contentId = contentIdEvalSubTaskMap.keySet().stream()
                    .findAny()
                    .orElseGet(() -> 0L);
            if (contentId == 0L) {
                  log.info("EvalTaskDomainServiceImpl.recordAnswerData content is 0L");
                  return;
            }
            // The no-login setting of the content decides how answers are stored.
            DynamicObject evalTaskOrigin = getEvalTaskOriginByContentId(null, contentId);
            String noLoginSetting = evalTaskOrigin.getString("nologinsetting");
            // Setting 4 saves the submitted subtasks as they are, with no matching against stored
            // rows.
            if ("4".equals(noLoginSetting)) {
                  evalSubTaskDomainService.save(paramAllSubTaskList.toArray(new DynamicObject[0]));
                  return;
            }

            // 多用户同设备
            if (!"2".equals(noLoginSetting)) {
                  log.info("EvalTaskDomainServiceImpl.recordAnswerData noLoginSetting not MULTI_USER_WITH_DEVICE");
                  return;
            }

            for (DynamicObject evalSubTask : paramAllSubTaskList) {
                  // Every submitted subtask gets the current time as createtime, including ones
                  // that later overwrite stored rows.
                  evalSubTask.set("createtime", new Date());
            }
            String evalObjType = evalTaskOrigin.getString("evaledobjtype");
            // Person content (10) matches subtasks by person object entry id; every other type
            // uses the organisation entry id.
            String evalObjKey = "10".equals(evalObjType) ? "objinfoperentryid" : "objinfoorgentryid";
            List<DynamicObject> waitUpdateEvalSubTaskList = Lists.newArrayListWithExpectedSize(100);
            String loginIP = RequestContext.get().getLoginIP();
            // Stored subtasks are looked up by the caller's login IP within the submitted contents
            // and grouped by content id for matching.
            DynamicObject[] evalSubTaskArr = evalSubTaskDomainService.queryEvalSubTaskByIpAndAnonNum(
                    loginIP, contentIdEvalSubTaskMap.keySet());
            // 数据库里查询出的 evalsubTask 分组
            Map<Long, List<DynamicObject>> dbContentIdEvalSubTaskMap = Arrays.stream(evalSubTaskArr)
                    .collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));
            for (Map.Entry<Long, List<DynamicObject>> paramContentEvalSubListEntry : contentIdEvalSubTaskMap.entrySet()) {
                  List<DynamicObject> paramEvalSubTaskList = paramContentEvalSubListEntry.getValue();
                  // Every incoming subtask is flagged removemark true before matching, and the
                  // copy below does not ignore that field, so the flag also lands on stored rows
                  // it overwrites.
                  setRemoveMark(paramEvalSubTaskList);
                  List<DynamicObject> dbEvalSubTaskList = dbContentIdEvalSubTaskMap.get(paramContentEvalSubListEntry.getKey());
                  // 数据库中没有 evalsubtask 则为新增的 evalsubtask
                  if (CollectionUtils.isEmpty(dbEvalSubTaskList)) {
                        waitUpdateEvalSubTaskList.addAll(paramEvalSubTaskList);
                        continue;
                  }
                  // Stored rows are keyed by evaluated object; with duplicates the first row is
                  // kept.
                  Map<Long, DynamicObject> evalSubTaskEvalObjMap = dbEvalSubTaskList.stream().collect(
                          Collectors.toMap(obj -> obj.getLong(evalObjKey), Function.identity(), (k1, k2) -> k1));
                  for (DynamicObject paramEvalSubTask : paramEvalSubTaskList) {
                        long evalObjId = paramEvalSubTask.getLong(evalObjKey);
                        DynamicObject dbEvalSubTask = evalSubTaskEvalObjMap.get(evalObjId);
                        // 数据库中没有新增的测评对象
                        if (dbEvalSubTask == null) {
                              waitUpdateEvalSubTaskList.add(paramEvalSubTask);
                              continue;
                        }
                        String taskStatus = dbEvalSubTask.getString("taskstatus");
                        // A stored subtask that is no longer in the not-evaluated status is left
                        // untouched and the incoming one is dropped.
                        if (!EvalSubTaskStatusEnum.UN_EVALUATE.getCode().equals(taskStatus)) {
                              continue;
                        }
                        // id, clientip and clientname are kept from the stored row, so saving
                        // updates that row rather than inserting a copy and keeps its original
                        // client details.
                        Set<String> ignoreFields = Sets.newHashSetWithExpectedSize(2);
                        ignoreFields.add("clientip");
                        ignoreFields.add("clientname");
                        ignoreFields.add("id");
                        HRDynamicObjectUtils.copy(paramEvalSubTask, dbEvalSubTask, ignoreFields);
                        waitUpdateEvalSubTaskList.add(dbEvalSubTask);
                  }
            }
            // New and overwritten subtasks are saved together in one call.
            evalSubTaskDomainService.save(waitUpdateEvalSubTaskList.toArray(new DynamicObject[0]));
      }

      private void setRemoveMark(List<DynamicObject> paramEvalSubTaskList) {
            for (DynamicObject evalSubTask : paramEvalSubTaskList) {
                  evalSubTask.set("removemark", Boolean.TRUE);
            }
      }

      private int getSerialNumByEvalTaskId(Long evalTaskId) {
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            // The lock key is the task id, so concurrent submissions for the same task get their
            // serial numbers one at a time.
            String lockKey = String.valueOf(evalTaskId);
            int queryAndIncrementSeq;
            try (DLock dLock = DLock.create(lockKey, "review activity template num of ref update")) {
                  // Waits up to 10 seconds for the lock and then fails with a business exception
                  // instead of blocking further.
                  if (!dLock.tryLock(10000L)) {
                        log.error("EvalTaskDomainServiceImpl.getSerialNumByContentId 10s lock not obtained");
                        throw new KDBizException("Submission exception, please contact the administrator.");
                  }
                  stopWatch.split();
                  log.info("EvalTaskDomainServiceImpl.getSerialNumByContentId getLock time: {}", stopWatch.formatSplitTime());
                  // requiresNew commits the incremented counter in its own transaction, so a later
                  // rollback in the caller does not return the number.
                  try (TXHandle txHandle = TX.requiresNew("EvalTaskDomainServiceImpl.getSerialNumByContentId")) {
                              try {
                                    queryAndIncrementSeq = evalContentSeqEntityService.queryAndIncrementSeq(evalTaskId);
                              } catch (Exception exception) {
                                    txHandle.markRollback();
                                    log.error("EvalContentSeqEntityService.queryAndIncrementSeq error", exception);
                                    throw exception;
                              }
                  } catch (Exception exception) {
                        // Any failure in the increment is wrapped in a business exception with its
                        // own error code.
                        throw new KDBizException(exception,
                                new ErrorCode("", "EvalTaskDomainServiceImpl.getSerialNumByContentId fail"));
                  } finally {
                        stopWatch.split();
                        log.info("EvalTaskDomainServiceImpl.getSerialNumByContentId queryAndIncSeq time: {}", stopWatch.formatSplitTime());
                        // Unlocking sits in finally, so the lock is released after both success
                        // and failure.
                        dLock.unlock();
                        stopWatch.stop();
                        log.info("EvalTaskDomainServiceImpl.getSerialNumByContentId unlock time: {}", stopWatch.formatTime());
                  }
            }
            return queryAndIncrementSeq;
      }


      @Override
      public void adjustingEvaluationRelationships(long evalTaskId) {
            long adjustBeginTime = System.currentTimeMillis();
            log.info("EvalTaskDomainServiceImpl.adjustingEvaluationRelationships taskId: {}", evalTaskId);
            try (TXHandle txHandle = TX.required("EvalTaskDomainServiceImpl.adjustEvaluator")) {
                  try {
                        DynamicObject evalTaskObj = evalTaskEntityService.loadSingle(evalTaskId);
                        List<DynamicObject> evalTaskList = Lists.newArrayList(evalTaskObj);
                        // Employee data is collected from the task's current internal evaluators
                        // before the services adjust subtasks and then tracking rows.
                        EvalTaskDependOnDbData evalTaskDependOnDbData = queryDbDataByEvalTask(evalTaskList);
                        evalSubTaskDomainService.adjustEvalSubTaskByEvalTaskObj(evalTaskList, evalTaskDependOnDbData);
                        trackDomainService.adjustTrackEvalObj(evalTaskList, evalTaskDependOnDbData);

                        refreshEvalResult(new DynamicObject[]{evalTaskObj});
                        //此处缓存的清理 匹配清理
                        IHRAppCache cache = HRAppCache.get("soeem");
                        //问卷模板缓存
                        cache.put("ZXCPWJ" + evalTaskId, null, 24 * 60 * 60);
                        //测评对象缓存
                        cache.put("ZXCPOBJ" + evalTaskId, null, 24 * 60 * 60);
                        log.info("EvalTaskDomainServiceImpl.adjustingEvaluationRelationships clear cache success taskid:{}",evalTaskId);
                  } catch (Exception exception) {
                        // Any failure rolls the whole adjustment back, including the result
                        // refresh, and is rethrown.
                        txHandle.markRollback();
                        log.error("EvalTaskDomainServiceImpl.adjustEvaluator error: ", exception);
                        throw exception;
                  }
            }
            long adjustEndTime = System.currentTimeMillis();
            log.info("EvalTaskDomainServiceImpl.refreshEvalResult cost time: {}", adjustEndTime - adjustBeginTime);
      }

      @Override
      public void adjustingEvaluationRelAnon(long evalTaskId, Map<String, AnonEntryRow> adjustEvaluatorRowMap) {
            long adjustBeginTime = System.currentTimeMillis();
            try (TXHandle txHandle = TX.required("EvalTaskDomainServiceImpl.adjustEvaluator")) {
                  try {
                        DynamicObject evalTaskObj = evalTaskEntityService.loadSingle(evalTaskId);
                        evalSubTaskDomainService.adjustEvalSubTaskByEvalTaskObjAnon(evalTaskObj, adjustEvaluatorRowMap);
                        trackDomainService.adjustTrackObjAnon(evalTaskObj, adjustEvaluatorRowMap);
                        refreshEvalResult(new DynamicObject[]{evalTaskObj});
                  } catch (Exception exception) {
                        txHandle.markRollback();
                        log.error("EvalTaskDomainServiceImpl.adjustingEvaluationRelAnon error: ", exception);
                        throw exception;
                  }
            }
            long adjustEndTime = System.currentTimeMillis();
            log.info("EvalTaskDomainServiceImpl.adjustingEvaluationRelAnon cost time: {}", adjustEndTime - adjustBeginTime);
      }

      @Override
      public void adjustingEvaluationRelAnon(long evalTaskId, Map<String, AnonEntryRow> adjustEvaluatorRowMap, DynamicObject evalContent) {
            String anonMode = evalContent.getString("anonmode");
            // For account mode (anonmode 10) the rows are re-keyed by account, so the services
            // look them up by account; two rows with the same account leave only the last.
            if ("10".equals(anonMode)) {
                  // anonEntryRow key = accountAnon
                  Map<String, AnonEntryRow> adjustAccountEvaluatorRowMap = Maps.newHashMapWithExpectedSize(adjustEvaluatorRowMap.size());
                  for (AnonEntryRow row : adjustEvaluatorRowMap.values()) {
                        adjustAccountEvaluatorRowMap.put(row.getAccountAnon(), row);
                  }
                  adjustingEvaluationRelAnon(evalTaskId, adjustAccountEvaluatorRowMap);
            } else {
                  adjustingEvaluationRelAnon(evalTaskId, adjustEvaluatorRowMap);
            }
      }

      @Override
      public List<Long> scheduleStartUp() {
            // Starts every task the entity service reports as due, through the same batch path as
            // a manual start, and returns their ids.
            DynamicObject[] startUpData = evalTaskEntityService.queryNeedStartUpData();
            pageStartUpEvalTaskBatch(startUpData);
            return DynamicObjectIdUtils.getIds(startUpData);
      }

      private void addEvaluatorToRole(DynamicObject[] startUpData) {
            // Guards against a null or empty array, since the scheduler may find nothing to start.
            if (startUpData == null || startUpData.length == 0) {
                  return;
            }
            // Each started task's evaluators are added to the role one task at a time.
            Arrays.stream(startUpData).forEach(EvalRoleHelper::addEvaluatorToRole);
      }


      @Override
      public void scheduleComplete() {
            // Completes due tasks through the complete operation rather than calling
            // pageCompletedEvalTask directly.
            DynamicObject[] completeData = evalTaskEntityService.queryNeedCompleteData();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", "true");
            // 定时完成
            operateOption.setVariableValue("schedule_complete", "1");
            OperationResult operationResult =
                    OperationServiceHelper.executeOperate("complete", "bes_evaltask", completeData, operateOption);
            log.info("EvalTaskDomainServiceImpl.scheduleComplete: {}", operationResult.isSuccess());
      }

      public void refreshEvalResult(DynamicObject[] evalTaskArr) {
            // Recalculates results and then progress counters for the given tasks in one required
            // transaction, so counters are counted from the freshly calculated results.
            log.info("EvalTaskDomainServiceImpl.refreshEvalResult push into thread");
            log.info("EvalTaskDomainServiceImpl.refreshEvalResult begin");
            long refreshBeginTime = System.currentTimeMillis();
            List<DynamicObject> evalTaskList = Lists.newArrayList(evalTaskArr);
            try (TXHandle txHandle = TX.required("EvalTaskDomainServiceImpl_re   freshEvalResult")) {
                  try {
                        calcEvalTaskResult(evalTaskList);
                        log.info("EvalTaskDomainServiceImpl.updateEvalProgress begin");
                        updateEvalProgress(evalTaskList);
                        log.info("EvalTaskDomainServiceImpl.updateEvalProgress end");
                  } catch (Exception exception) {
                        // Any failure rolls back both the results and the counters and is
                        // rethrown.
                        txHandle.markRollback();
                        log.error("EvalTaskDomainServiceImpl_refreshEvalResult error: ", exception);
                        throw exception;
                  }
            }
            long refreshEndTime = System.currentTimeMillis();
            log.info("EvalTaskDomainServiceImpl.refreshEvalResult cost time: {}", refreshEndTime - refreshBeginTime);
      }




      @Override
      public Map<Long, Map<String, Object>> adjustEvalRelation(List<AdjustEvalRelationDto> adjustEvalRelationDtos) {
            // All referenced tasks are loaded up front; each DTO is matched to its task by id
            // below.
            DynamicObject[] evalTaskDOArr = HR_BASE_SERVICE_HELPER.loadDynamicObjectArray(
                    adjustEvalRelationDtos.stream().map(AdjustEvalRelationDto::getEvalTaskId).toArray()
            );
            // Validation covers removal of evaluated objects and evaluators, missing evaluators
            // and the 500 limit, and writes failures into the result map.
            Map<Long, Map<String, Object>> result = verifyAdjustEvalRelation(adjustEvalRelationDtos);
            // Only DTOs whose content passed, or has no result entry, continue.
            adjustEvalRelationDtos = getVerifySuccessEvalRelaDto(adjustEvalRelationDtos, result);

            List<DynamicObject> successDOList = new ArrayList<>(adjustEvalRelationDtos.size());
            List<AdjustEvalRelationDto> successDtoList = new ArrayList<>(adjustEvalRelationDtos.size());
            for (AdjustEvalRelationDto dto : adjustEvalRelationDtos) {
                  Arrays.stream(evalTaskDOArr)
                          .filter(evalTaskDO -> Objects.equal(dto.getEvalTaskId(), evalTaskDO.getLong("id")))
                          .findFirst()
                          .ifPresent(evalTaskDO -> {
                                Long evalContentId = dto.getEvalContentId();
                                Optional<DynamicObject> evalContentOp = evalTaskDO.getDynamicObjectCollection("contententryentity").stream()
                                        .filter(dy -> Objects.equal(evalContentId, dy.getLong("id")))
                                        .findFirst();
                                // A content id not found on the task is logged and skipped, so
                                // that content keeps only whatever its validation wrote into the
                                // result.
                                if (!evalContentOp.isPresent()) {
                                      log.warn("EvalTaskDomainServiceImpl.adjustEvalRelation find evalcontent error dto:{},evalTaskId:{}", dto, evalTaskDO.getLong("id"));
                                      return;
                                }
                                // Rebuilds the content's entries in memory; nothing is saved until
                                // the successful tasks are saved together below.
                                Pair<Boolean, String> pair = doAdjustEvalRelation(evalContentOp.get(), dto);

                                // The adjustment outcome replaces any validation entry for the
                                // same content.
                                result.put(dto.getEvalContentId(), ImmutableMap.of("success", pair.getLeft(), "message", pair.getRight()));

                                if (pair.getLeft()) {
                                      successDOList.add(evalTaskDO);
                                      successDtoList.add(dto);
                                }
                          });
            }
            if (CollectionUtils.isNotEmpty(successDOList)) {
                  // Saving and the per-task refresh run in one transaction;
                  // adjustingEvaluationRelationships opens its own required transaction, which
                  // joins this one.
                  try (TXHandle txHandle = TX.required("adjustEvalRelation")) {
                        try {
                              HR_BASE_SERVICE_HELPER.save(successDOList.toArray(new DynamicObject[0]));
                              // 调整评价关系 增量刷新
                              for (DynamicObject dynamicObject : successDOList) {
                                    adjustingEvaluationRelationships(dynamicObject.getLong("id"));
                              }
                        } catch (Exception exception) {
                              log.error("EvalTaskDomainServiceImpl.adjustRelation save error: ", exception);
                              txHandle.markRollback();
                              throw exception;
                        }
                  }
                  // Messages are sent only after the transaction has closed, so a rollback above
                  // throws before any message goes out.
                  sendMsg(successDOList, successDtoList);

                  // 内部评价者加入角色
                  Set<Long> inEvaluatorIdSet = successDtoList.stream()
                          .map(AdjustEvalRelationDto::getEvaluatorDtoList)
                          .flatMap(Collection::stream)
                          .filter(evaluatorDto -> HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "1"))
                          .map(EvaluatorDto::getEvaluatorId)
                          .collect(Collectors.toSet());
                  EvalRoleHelper.addEvaluatorToRole(inEvaluatorIdSet);

            }

            return result;
      }

      private void sendMsg(List<DynamicObject> successDOList, List<AdjustEvalRelationDto> successDtoList) {
            // 需要发送消息的评价信息
            List<AdjustEvalRelationDto> needSendMsgDtoList = successDtoList.stream().filter(dto -> dto.getNeedSendMsg() != null && dto.getNeedSendMsg()).collect(Collectors.toList());

            //外部评价者id
            Set<Long> outEvaluatorIdList = needSendMsgDtoList.stream()
                    .map(AdjustEvalRelationDto::getEvaluatorDtoList)
                    .flatMap(Collection::stream)
                    .filter(evaluatorDto -> HRStringUtils.equals(evaluatorDto.getEvaluatorOpType(), "1"))
                    .filter(evaluatorDto -> HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "2"))
                    .map(EvaluatorDto::getEvaluatorId)
                    .collect(Collectors.toSet());
            //系统评价者
            Set<Long> inEvaluatorIdList = needSendMsgDtoList.stream()
                    .map(AdjustEvalRelationDto::getEvaluatorDtoList)
                    .flatMap(Collection::stream)
                    .filter(evaluatorDto -> HRStringUtils.equals(evaluatorDto.getEvaluatorOpType(), "1"))
                    .filter(evaluatorDto -> HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "1"))
                    .map(EvaluatorDto::getEvaluatorId)
                    .collect(Collectors.toSet());

            // The message field config and app number come from the first successful DTO and apply
            // to the whole batch, while task and content ids come from all successes.
            AdjustEvalRelationDto adjustEvalRelationDto = successDtoList.get(0);
            besEvalMsgSendDomainService.send(
                    successDOList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()),
                    EvalMsgOpEnum.BEGIN,
                    outEvaluatorIdList,
                    inEvaluatorIdList,
                    adjustEvalRelationDto.getMsgFieldConfig(),
                    adjustEvalRelationDto.getSendMsgAppNumber(),
                    successDtoList.stream().map(AdjustEvalRelationDto::getEvalContentId).collect(Collectors.toSet())
            );

      }

      private List<AdjustEvalRelationDto> getVerifySuccessEvalRelaDto(List<AdjustEvalRelationDto> adjustEvalRelationDtos, Map<Long, Map<String, Object>> result) {
            // A DTO is kept when its content has no result entry or the entry says success true;
            // e.g. content 5 with success false is dropped, content 6 with no entry is kept.
            return adjustEvalRelationDtos.stream()
                    .filter(dto -> {
                          Map<String, Object> verifyInfo = result.get(dto.getEvalContentId());
                          if (kd.bos.orm.util.CollectionUtils.isEmpty(verifyInfo)) {
                                return Boolean.TRUE;
                          }
                          return (Boolean) verifyInfo.get("success");
                    })
                    .collect(Collectors.toList());
      }

      private Pair<Boolean, String> doAdjustEvalRelation(DynamicObject evalContentDO, AdjustEvalRelationDto adjustEvalRelationDto) {
            // Rebuilds the content's object rows, relation rows and outside evaluators from the
            // DTO; any exception yields (false, "system error"), possibly leaving the content row
            // partly changed in memory.
            try {
                  List<EvalRelationDto> evalRelationDtoList = adjustEvalRelationDto.getEvalRelationDtoList();
                  //老的测评对象 原始评价关系数据

                  DynamicObjectCollection evalObjEntryOldDataList = evalContentDO.getDynamicObjectCollection("objinfopersubentry");
                  // Objects, outside evaluators and relations are cleared and rebuilt from
                  // scratch, so anything absent from the DTO disappears from the content.
                  evalContentDO.set("objinfopersubentry", null);


                  evalContentDO.set("realoutsidersubentry", null);
                  evalContentDO.set("evaluatorrealsubentry", null);

                  for (EvalRelationDto evalRelationDto : evalRelationDtoList) {

                        EvalObjectDto evalObjectDto = evalRelationDto.getEvalObjectDto();



                        // An incoming object is matched to an old row by evalobjid; without a
                        // match the DTO's own data is used.
                        DynamicObject oldEvalObjDO = evalObjEntryOldDataList.stream().filter(dy ->
                                Objects.equal(evalObjectDto.getEvalObjId(), dy.getLong("evalobjid"))).findFirst()
                                .orElse(null);

                        // Also writes the row id and object id back onto the DTO, which the
                        // relation row below reads.
                        updateEvalObjEntryData(evalContentDO, oldEvalObjDO, evalObjectDto);

                        //设置评价者真实评价关系集合
                        List<EvaluatorDto> evaluatorDtoList = evalRelationDto.getEvaluatorDtoList();
                        DynamicObjectCollection evaluatorRealEntry = evalContentDO.getDynamicObjectCollection("evaluatorrealsubentry");
                        DynamicObject evalRelationEntryRow = evaluatorRealEntry.addNew();
                        // The relation row points to the object row by its entry row id, just set
                        // by updateEvalObjEntryData.
                        evalRelationEntryRow.set("evaledobj", evalObjectDto.getEvalObjEntryRowId());
                        //评价对象类型真实 10 个人
                        evalRelationEntryRow.set("evaledobjtypereal", "10");
                        evalRelationEntryRow.set("evalrelaevalobjid", evalObjectDto.getEvalObjId());
                        //获取最新测评主体的信息   测评主体名称，测评主体权重，测评主体描述
                        EvalBodyInfo evalBodyInfo = getEvalBodyInfo(evalRelationDto.getEvalBodyId(), adjustEvalRelationDto);
                        if (evalBodyInfo != null) {
                              evalRelationEntryRow.set("evalbody", evalBodyInfo.getEvalBodyId());
                              evalRelationEntryRow.set("evalbodyweightreal", evalBodyInfo.getWeight());
                              evalRelationEntryRow.set("evalbodydesreal", evalBodyInfo.getDescription());
                        }
                        // 内部评价者
                        updateInEvaluator(evaluatorDtoList, evalRelationEntryRow);
                        // 外部评价者
                        updateOutEvaluator(evaluatorDtoList, evalRelationEntryRow);
                  }

                  //添加外部评价者
                  DynamicObjectCollection realOutsidersEntry = evalContentDO.getDynamicObjectCollection("realoutsidersubentry");
                  // Outside evaluator rows come from the DTO-level evaluator list, not from each
                  // relation's list.
                  List<EvaluatorDto> evaluatorDtoList = adjustEvalRelationDto.getEvaluatorDtoList();
                  evaluatorDtoList.stream()
                          .filter(evaluatorDto -> HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "2"))
                          .forEach(evaluatorDto -> {
                                EvaluatorInfo evaluatorInfo = evaluatorDto.getEvaluatorInfo();
                                DynamicObject dynamicObject = realOutsidersEntry.addNew();
                                // The row id is taken from the evaluator info so the ids stored on
                                // relation rows can find it; getEvaluatorsByEvalBodys looks
                                // outsiders up by this id.
                                dynamicObject.set("id", evaluatorInfo.getId());
                                dynamicObject.set("evaloroutname", evaluatorInfo.getName());
                                dynamicObject.set("evalorouttel", evaluatorInfo.getPhone());
                                dynamicObject.set("evaloroutemail", evaluatorInfo.getEmail());
                                dynamicObject.set("evaloroutcompany", evaluatorInfo.getCompany());
                                dynamicObject.set("evaloroutadminorg", evaluatorInfo.getDepartment());
                                dynamicObject.set("evaloroutpos", evaluatorInfo.getPosition());
                                dynamicObject.set("evaloroutjob", evaluatorInfo.getJob());
                          });

                  boolean haveOuterEvaluator = adjustEvalRelationDto.getEvaluatorDtoList().stream()
                          .anyMatch(evaluatorDto -> HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "2"));
                  // 10 when at least one outside evaluator exists, otherwise 20.
                  evalContentDO.set("setouterevaluator", haveOuterEvaluator ? "10" : "20");
            } catch (Exception exception) {
                  log.error("EvalTaskDomainServiceImpl.doAdjustEvalRelation error: ", exception);
                  return Pair.of(Boolean.FALSE, "system error");
            }
            return Pair.of(Boolean.TRUE, "");
      }

      private void updateEvalObjEntryData(DynamicObject evalContentDO, EvalObjectDto evalObjectDto) {
            // Used when creating a task: with no old row, every value comes from the DTO.
            updateEvalObjEntryData(evalContentDO, null, evalObjectDto);
      }

      private void updateEvalObjEntryData(DynamicObject evalContentDO, DynamicObject oldEvalObjDO, EvalObjectDto evalObjectDto) {
            // For an existing object the stored row id, object id and type replace the DTO's, and
            // for type 1 the stored snapshot also replaces the DTO's display data, so incoming
            // display data is ignored for those objects.
            if (oldEvalObjDO != null) {
                  evalObjectDto.setEvalObjEntryRowId(oldEvalObjDO.getLong("id"));
                  evalObjectDto.setEvalObjId(oldEvalObjDO.getLong("evalobjid"));
                  evalObjectDto.setEvalObjType(oldEvalObjDO.getString("perdatasource"));
                  if (HRStringUtils.equals(evalObjectDto.getEvalObjType(), "1")) {

                        EvalObjectInfo evalObjInfo = evalObjectDto.getEvalObjectInfo();

                        evalObjInfo.setId(oldEvalObjDO.getLong("evalobjid"));
                        evalObjInfo.setName(oldEvalObjDO.get("pername"));
                        evalObjInfo.setNumber(oldEvalObjDO.getString("pernumber"));
                        evalObjInfo.setHeadPicture(oldEvalObjDO.getString("headsculpture"));
                        evalObjInfo.setPhone(oldEvalObjDO.getString("telephone"));
                        evalObjInfo.setEmail(oldEvalObjDO.getString("email"));
                        evalObjInfo.setGender(oldEvalObjDO.getString("gender"));
                        evalObjInfo.setBirthday(oldEvalObjDO.getDate("birthday"));
                        evalObjInfo.setAge(oldEvalObjDO.getString("age"));
                        evalObjInfo.setCompany(oldEvalObjDO.get("percompany"));
                        evalObjInfo.setDepartment(oldEvalObjDO.get("peradminorg"));
                        evalObjInfo.setPosition(oldEvalObjDO.get("perposition"));
                        evalObjInfo.setJob(oldEvalObjDO.get("perjob"));
                        evalObjInfo.setCadreCategory(oldEvalObjDO.get("cadrecategory"));
                  }
            }
            // 测评对象基本信息
            DynamicObjectCollection objInfoEntry = evalContentDO.getDynamicObjectCollection("objinfopersubentry");
            // A new row is always added; the explicit id set below is what lets an existing object
            // keep its previous row id.
            DynamicObject objInfoDO = objInfoEntry.addNew();

            EvalObjectInfo evalObjectInfo = evalObjectDto.getEvalObjectInfo();
            objInfoDO.set("headsculpture", evalObjectInfo.getHeadPicture());
            objInfoDO.set("pernumber", evalObjectInfo.getNumber());
            objInfoDO.set("pername", evalObjectInfo.getName());
            objInfoDO.set("telephone", evalObjectInfo.getPhone());
            objInfoDO.set("email", evalObjectInfo.getEmail());
            objInfoDO.set("gender", evalObjectInfo.getGender());
            objInfoDO.set("birthday", evalObjectInfo.getBirthday());
            objInfoDO.set("age", evalObjectInfo.getAge());
            objInfoDO.set("percompany", evalObjectInfo.getCompany());
            objInfoDO.set("peradminorg", evalObjectInfo.getDepartment());
            objInfoDO.set("perposition", evalObjectInfo.getPosition());
            objInfoDO.set("perjob", evalObjectInfo.getJob());
            objInfoDO.set("perdatasource", evalObjectDto.getEvalObjType());
            objInfoDO.set("cadrecategory", evalObjectInfo.getCadreCategory());
            //设置测评对象 id
            objInfoDO.set("empposorgrelid", evalObjectDto.getEvalObjId());
            objInfoDO.set("id", evalObjectDto.getEvalObjEntryRowId());
            objInfoDO.set("evalobjid", evalObjectDto.getEvalObjId());
            // seq is taken from the DTO so the display order follows the incoming list.
            objInfoDO.set("seq", evalObjectDto.getSeq());
      }

      private EvalBodyInfo getEvalBodyInfo(Long evalBodyId, AdjustEvalRelationDto adjustEvalRelationDto) {
            // Returns null when no evaluation body is needed, and also when the body id is not in
            // the DTO's body list.
            if (!adjustEvalRelationDto.getNeedEvalBody()) {
                  return null;
            }
            return adjustEvalRelationDto.getEvalBodyInfoList().stream().filter(evalBodyInfo -> Objects.equal(evalBodyInfo.getEvalBodyId(), evalBodyId)).findFirst().orElse(null);
      }

      private Map<Long, Map<String, Object>> verifyAdjustEvalRelation(List<AdjustEvalRelationDto> adjustEvalRelationDtoList) {
            try {
                  // Delete validation runs first; contents that fail it are not checked further
                  // here.
                  Map<Long, Map<String, Object>> result = adjustEvalRelationDelValidate(adjustEvalRelationDtoList);
                  adjustEvalRelationDtoList = getVerifySuccessEvalRelaDto(adjustEvalRelationDtoList, result);

                  for (AdjustEvalRelationDto adjustEvalRelationDto : adjustEvalRelationDtoList) {
                        List<EvalRelationDto> evalRelationDtoList = adjustEvalRelationDto.getEvalRelationDtoList();
                        // Collects names of objects with no evaluators; a name is either text or a
                        // map keyed by language, read with the current language name.
                        List<String> noEvaluatorObjNameList = evalRelationDtoList.stream()
                                .filter(evalRelation -> CollectionUtils.isEmpty(evalRelation.getEvaluatorDtoList()))
                                .map(evalRelationDto -> {
                                      Object name = evalRelationDto.getEvalObjectDto().getEvalObjectInfo().getName();
                                      if (name instanceof String) {
                                            return String.valueOf(name);
                                      }
                                      if (name instanceof Map) {
                                            Map<String, String> nameMap = (Map<String, String>) name;
                                            return nameMap.get(RequestContext.get().getLang().name());
                                      }
                                      return String.valueOf(name);
                                }).collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(noEvaluatorObjNameList)) {
                              // The names are joined with '、' into one message and the content is
                              // marked failed.
                              result.put(adjustEvalRelationDto.getEvalContentId(),
                                      ImmutableMap.of("success", Boolean.FALSE, "message",
                                              String.format(ResManager.loadKDString("请为%s设置评价者数据。", "EvalTaskDomainServiceImpl_2", "hrmp-bes-business"), Joiner.on('、').skipNulls().join(noEvaluatorObjNameList))));
                              continue;
                        }

                        List<EvaluatorDto> evaluatorDtoList = adjustEvalRelationDto.getEvaluatorDtoList();
                        // More than 500 entries in the DTO-level evaluator list marks the content
                        // failed; exactly 500 passes.
                        if (evaluatorDtoList.size() > 500) {
                              result.put(adjustEvalRelationDto.getEvalContentId(),
                                      ImmutableMap.of("success", Boolean.FALSE, "message",
                                              ResManager.loadKDString("当前测评内容下评价者数量已超500上限，超出部分不会添加。", "EvalTaskDomainServiceImpl_3", "hrmp-bes-business")));
                        }
                  }
                  return result;
            } catch (Exception exception) {
                  log.error("EvalTaskDomainServiceImpl.verifyAdjustEvalRelation error:", exception);
                  throw exception;
            }
      }

      private void updateOutEvaluator(List<EvaluatorDto> evaluatorDtoList, DynamicObject entryRow) {
            // Outside evaluator ids (type 2) are turned into one string by OuterEvalFieldUtil;
            // getEvaluatorsByEvalBodys reads it back by splitting on commas.
            entryRow.set("outevaluator_tag", OuterEvalFieldUtil.handleOuterIdString(evaluatorDtoList.stream().filter(evaluatorDto -> HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "2"))
                    .map(EvaluatorDto::getEvaluatorId).collect(Collectors.toList())));
      }

      private void updateInEvaluator(List<EvaluatorDto> evaluatorDtoList, DynamicObject entryRow) {
            DynamicObjectCollection inevaluatorCol = entryRow.getDynamicObjectCollection("inevaluator");
            // The multi-value field is cleared first so only the type 1 evaluators of this call
            // remain.
            inevaluatorCol.clear();
            evaluatorDtoList.stream()
                    .filter(evaluatorDto -> HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "1"))
                    .map(EvaluatorDto::getEvaluatorId)
                    .forEach(evaluatorId -> {
                          DynamicObject dynamicObject = inevaluatorCol.addNew();
                          dynamicObject.set("fbasedataid_id", evaluatorId);
                    });
      }




      /**
       * 删除评价关系校验
       *
       * @param deleteEvalRelationDtoList 待校验的数据
       * @return key是待校验的数据 value 是错误信息
       */
      @Override
      public Map<DeleteEvalRelationDto, String> deleteEvalRelVerify(List<DeleteEvalRelationDto> deleteEvalRelationDtoList) {
            // Each checked DTO gets an entry whose value is an error message, or an empty string
            // when deletion is allowed; DTOs with delete or business types other than 1 and 2 get
            // no entry.
            Map<DeleteEvalRelationDto, String> result = Maps.newHashMapWithExpectedSize(deleteEvalRelationDtoList.size());

            deleteEvalRelationDtoList.stream()
                    .collect(Collectors.groupingBy(DeleteEvalRelationDto::getDeleteType))
                    .forEach((deleteType, list) -> {
                          // Delete type 1 is an evaluator and 2 an evaluated object; business type
                          // 1 is a system user and 2 an outside one.
                          if (HRStringUtils.equals(deleteType, "1")) {
                                // 评价者
                                // 将被删除的评价者  分成内部的/外部的
                                list.stream()
                                        .collect(Collectors.groupingBy(DeleteEvalRelationDto::getBusinessType))
                                        .forEach((businessType, dtoList) -> {
                                              // 系统评价者
                                              if (HRStringUtils.equals(businessType, "1")) {
                                                    doDeleteEvaluatorVerify(result, dtoList, true);
                                              }
                                              // 外部评价者
                                              if (HRStringUtils.equals(businessType, "2")) {
                                                    doDeleteEvaluatorVerify(result, dtoList, false);
                                              }
                                        });
                          }

                          if (HRStringUtils.equals(deleteType, "2")) {
                                // 被评对象
                                list.stream()
                                        .collect(Collectors.groupingBy(DeleteEvalRelationDto::getBusinessType))
                                        .forEach((businessType, dtoList) -> {
                                              if (HRStringUtils.equals(businessType, "1")) {
                                                    doDeleteEvalObjVerify(result, dtoList, true);
                                              }
                                              if (HRStringUtils.equals(businessType, "2")) {
                                                    doDeleteEvalObjVerify(result, dtoList, false);
                                              }

                                        });
                          }

                    });
            return result;
      }

      @Override
      public Map<Long, List<String>> getIncompleteEvaluator(List<Long> ids) {
            // Delegates to the track service, which lists evaluators per task that have not
            // finished.
            return trackDomainService.getIncompleteEvaluator(ids);
      }

      private void doDeleteEvaluatorVerify(Map<DeleteEvalRelationDto, String> result, List<DeleteEvalRelationDto> dtoList, boolean isSystemUser) {
            Set<Long> evaluatorIdSet = dtoList.stream()
                    .map(DeleteEvalRelationDto::getBusinessId)
                    .collect(Collectors.toSet());
            // One query for the whole list: subtasks in any of the listed contents, for any of the
            // evaluator ids, with taskstatus C or D.
            DynamicObject[] subTaskDOArr = REPOSITORY_SUB_TASK.query(
                    "evaloutsiderentryid,evalinternalper",
                    new QFilter[]{
                            new QFilter("taskcontentid", "in", dtoList.stream()
                                    .map(DeleteEvalRelationDto::getEvalContentId)
                                    .collect(Collectors.toSet())),
                            isSystemUser ? new QFilter("evalinternalper", "in", evaluatorIdSet) : new QFilter("evaloutsiderentryid", "in", evaluatorIdSet),
                            new QFilter("taskstatus", "in", Lists.newArrayList(EvalSubTaskStatusEnum.IS_EVALUATE.getCode(), EvalSubTaskStatusEnum.ABSTAIN.getCode()))
                    });

            for (DeleteEvalRelationDto deleteEvalRelationDto : dtoList) {
                  String errorMsg = "";
                  // An evaluator is blocked when any returned subtask belongs to it; system users
                  // match by internal person id and outside users by outsider entry id.
                  if (Arrays.stream(subTaskDOArr).anyMatch(dy -> {
                        if (isSystemUser) {
                              return Objects.equal(deleteEvalRelationDto.getBusinessId(), dy.getLong("evalinternalper.id"));
                        }
                        return Objects.equal(deleteEvalRelationDto.getBusinessId(), dy.getLong("evaloutsiderentryid"));
                  })) {
                        errorMsg = String.format(ResManager.loadKDString("评价者%s已经进行了评价，不能删除。", "EvalTaskDomainServiceImpl_0", "hrmp-bes-business"), deleteEvalRelationDto.getBusinessName());
                  }
                  result.put(deleteEvalRelationDto, errorMsg);
            }
      }

      private void doDeleteEvalObjVerify(Map<DeleteEvalRelationDto, String> result, List<DeleteEvalRelationDto> dtoList, boolean isSystemUser) {
            // Loads the object rows of the listed contents, keeps those of the matching source (1
            // system, 2 outside), and maps object id to row id, keeping the first row on
            // duplicates.
            List<Long> evalContentIdList = dtoList.stream().map(DeleteEvalRelationDto::getEvalContentId).collect(Collectors.toList());
            DynamicObject[] evalTaskDOArr = REPOSITORY_TASK.query(
                    "objinfopersubentry.id,objinfopersubentry.evalobjid,objinfopersubentry.perdatasource",
                    new QFilter[]{
                            new QFilter("contententryentity.id", "in", evalContentIdList)
                    });

            Function<DynamicObject, Boolean> evalObjectTypeFilter;
            if (isSystemUser) {
                  evalObjectTypeFilter = evalObjEntryRow -> HRStringUtils.equals(evalObjEntryRow.getString("perdatasource"), "1");
            } else {
                  evalObjectTypeFilter = evalObjEntryRow -> HRStringUtils.equals(evalObjEntryRow.getString("perdatasource"), "2");
            }

            List<DynamicObject> evalObjEntryRowList = Arrays.stream(evalTaskDOArr)
                    .map(dy -> dy.getDynamicObjectCollection("contententryentity"))
                    .flatMap(Collection::stream)
                    .map(dy -> dy.getDynamicObjectCollection("objinfopersubentry"))
                    .flatMap(Collection::stream)
                    .filter(evalObjectTypeFilter::apply)
                    .collect(Collectors.toList());

            Map<Long, Long> evalObjId2EntryRowId = evalObjEntryRowList.stream().collect(
                    Collectors.toMap(row -> row.getLong("evalobjid"), row -> row.getLong("id"), (v1, v2) -> v1));

            // The track service reports per object row whether deletion is allowed by evaluation
            // progress.
            Map<Long, Boolean> zeroProgressMap = trackDomainService.checkEvalProgress(new ArrayList<>(evalObjId2EntryRowId.values()));
            for (DeleteEvalRelationDto deleteEvalRelationDto : dtoList) {
                  Long evalObjId = deleteEvalRelationDto.getBusinessId();
                  Long entryRowId = evalObjId2EntryRowId.get(evalObjId);
                  Boolean zeroProgress = zeroProgressMap.get(entryRowId);
                  String errorMsg = "";
                  // Only an explicit false blocks deletion with code 101; an object the service
                  // does not report is treated as allowed.
                  if (zeroProgress != null && !zeroProgress) {
                        errorMsg = ResManager.loadKDString("只有评价进度为0的被测评对象允许删除。", "EvalTaskDomainServiceImpl_1", "hrmp-bes-business");
                        deleteEvalRelationDto.setErrorCode("101");
                  }
                  result.put(deleteEvalRelationDto, errorMsg);
            }

            // 校验完 被评对象 再校验评价者
            List<DeleteEvalRelationDto> verifyEvaluatorDtoList = dtoList.stream()
                    .filter(dto -> HRStringUtils.isEmpty(result.get(dto)))
                    .collect(Collectors.toList());

            for (DeleteEvalRelationDto deleteEvalRelationDto : verifyEvaluatorDtoList) {
                  List<Map<String, Object>> innerEvaluatorInfoList = deleteEvalRelationDto.getInnerEvaluatorInfoList();
                  List<Map<String, Object>> outerEvaluatorInfoList = deleteEvalRelationDto.getOuterEvaluatorInfoList();
                  // Internal and outside evaluator ids listed on the DTO are checked separately
                  // against subtasks of that content.
                  Map<Long, Boolean> innerResult = checkEvaluatorAlreadyEval(
                          deleteEvalRelationDto.getEvalContentId(),
                          innerEvaluatorInfoList.stream().map(info -> EvalRelationConvert.getLong(info, "id")).collect(Collectors.toList()),
                          true);
                  Map<Long, Boolean> outerResult = checkEvaluatorAlreadyEval(
                          deleteEvalRelationDto.getEvalContentId(),
                          outerEvaluatorInfoList.stream().map(info -> EvalRelationConvert.getLong(info, "id")).collect(Collectors.toList()),
                          false);

                  List<String> failNameList = new ArrayList<>(10);
                  // Each evaluator found to have evaluated contributes its quoted name; names are
                  // looked up from the DTO's own info list.
                  innerResult.forEach((id, fail) -> {
                        if (fail) {
                              failNameList.add(
                                      innerEvaluatorInfoList.stream()
                                              .filter(info -> Objects.equal(EvalRelationConvert.getLong(info, "id"), id))
                                              .map(info -> "“" + EvalRelationConvert.getString(info, "name") + "“")
                                              .findFirst().orElse(""));
                        }
                  });

                  outerResult.forEach((id, fail) -> {
                        if (fail) {
                              failNameList.add(
                                      outerEvaluatorInfoList.stream()
                                              .filter(info -> Objects.equal(EvalRelationConvert.getLong(info, "id"), id))
                                              .map(info -> "“" + EvalRelationConvert.getString(info, "name") + "“")
                                              .findFirst().orElse(""));
                        }
                  });

                  // Any such evaluator blocks the object with code 102, and the message names the
                  // object and joins the evaluator names with '、'.
                  if (CollectionUtils.isNotEmpty(failNameList)) {
                        String errorMsg = ResManager.loadKDString("%1$s：评价者%2$s已有评价信息，不允许删除。", "EvalTaskDomainServiceImpl_5", "hrmp-bes-business");
                        errorMsg = String.format(errorMsg, deleteEvalRelationDto.getBusinessName(), Joiner.on('、').skipNulls().join(failNameList));
                        deleteEvalRelationDto.setErrorCode("102");
                        result.put(deleteEvalRelationDto, errorMsg);
                  }
            }
      }

      /**
       * 校验评价者是否进行过评价
       *
       * @param contentId          评价内容
       * @param evaluatorIdList    评价者
       * @param isSystemUser 是什么评价者  true 内部  false 外部
       * @return  评价者id，评价者是否进行过评价
       */
      private Map<Long, Boolean> checkEvaluatorAlreadyEval(Long contentId, List<Long> evaluatorIdList, boolean isSystemUser) {
            // No ids means nothing to check, and an empty map is returned without a query.
            if (CollectionUtils.isEmpty(evaluatorIdList)) {
                  return Collections.emptyMap();
            }
            // Subtasks of this content with status C or D for the given evaluators count as
            // evaluations already made.
            DynamicObject[] subTaskDOArr = REPOSITORY_SUB_TASK.query(
                    "evaloutsiderentryid,evalinternalper",
                    new QFilter[]{
                            new QFilter("taskcontentid", "=", contentId),
                            isSystemUser ? new QFilter("evalinternalper.id", "in", evaluatorIdList) : new QFilter("evaloutsiderentryid", "in", evaluatorIdList),
                            new QFilter("taskstatus", "in", Lists.newArrayList(EvalSubTaskStatusEnum.IS_EVALUATE.getCode(), EvalSubTaskStatusEnum.ABSTAIN.getCode()))
                    });

            Map<Long, Boolean> result = Maps.newHashMapWithExpectedSize(evaluatorIdList.size());
            for (Long id : evaluatorIdList) {
                  // Each id maps to true when at least one returned subtask belongs to it; getLong
                  // gives a primitive, so the comparison unboxes the id and compares values.
                  boolean match = Arrays.stream(subTaskDOArr).anyMatch(dy -> {
                        if (isSystemUser) {
                              return dy.getLong("evalinternalper.id") == id;
                        }
                        return dy.getLong("evaloutsiderentryid") == id;
                  });
                  result.put(id, match);
            }
            return result;
      }

      /**
       * Per content, checks that objects and evaluators being removed by an adjustment have no
       * completed evaluations, writing a result map per checked content.
       */
      public Map<Long, Map<String, Object>> adjustEvalRelationDelValidate(List<AdjustEvalRelationDto> adjustEvalRelationDtoList) {
            Map<Long, Map<String, Object>> validateResult = Maps.newHashMapWithExpectedSize(adjustEvalRelationDtoList.size());
            Map<Long, List<AdjustEvalRelationDto>> adjustContentMap = adjustEvalRelationDtoList.stream()
                    .collect(Collectors.groupingBy(AdjustEvalRelationDto::getEvalContentId));

            List<Long> evalTaskIdList = adjustEvalRelationDtoList.stream().map(AdjustEvalRelationDto::getEvalTaskId).collect(Collectors.toList());
            // Content id to (object id to object row id), used to turn incoming objects into row
            // ids.
            Map<Long, Map<Long, Long>> empPosOrgRelId2EntryRowId = getEvalObjDepEmpId2EntryRowId(evalTaskIdList);

            // Tracking rows for objects and evaluators, grouped per content and read below by
            // content id.
            Map<Long, List<DynamicObject>> evalObjPerMap = trackDomainService.getEvalObjPerByEvalTaskId(evalTaskIdList);
            Map<Long, List<DynamicObject>> evaluatorRealMap = trackDomainService.getEvaluatorPerByEvalTaskId(evalTaskIdList);

            for (Map.Entry<Long, List<AdjustEvalRelationDto>> adjustRelationContentEntry : adjustContentMap.entrySet()) {
                  Long contentId = adjustRelationContentEntry.getKey();
                  List<DynamicObject> dbEvalObjPer = evalObjPerMap.get(contentId);
                  List<AdjustEvalRelationDto> curContentAdjustEvalRelationList = adjustRelationContentEntry.getValue();
                  // A content with no tracked objects is skipped and gets no result entry, so it
                  // passes filtering later.
                  if (CollectionUtils.isEmpty(dbEvalObjPer)) {
                        continue;
                  }
                  // Incoming objects are split into type 1 (true) and others (false) before being
                  // turned into row ids.
                  Map<Boolean, List<EvalObjectDto>> curContentAdjustEvalRelationPar =
                          curContentAdjustEvalRelationList
                                  .stream()
                                  .map(AdjustEvalRelationDto::getEvalRelationDtoList)
                                  .flatMap(Collection::stream)
                                  .map(EvalRelationDto::getEvalObjectDto)
                                  .collect(Collectors.partitioningBy(obj -> "1".equals(obj.getEvalObjType())));
                  // 获取 evalobjid(empposorgid) entryid
                  List<Long> allAdjustEvalObjIdList =
                          getAllAdjustEvalObjIdList(empPosOrgRelId2EntryRowId, contentId, dbEvalObjPer, curContentAdjustEvalRelationPar);
                  boolean evalObjValidateSuccess = validCurContentEvalObj(validateResult, contentId, dbEvalObjPer, allAdjustEvalObjIdList);
                  // When a removed object already has completed evaluations, evaluators of that
                  // content are not checked.
                  if (!evalObjValidateSuccess) {
                        continue;
                  }

                  List<DynamicObject> dbEvaluatorRealList = evaluatorRealMap.get(contentId);

                  // Incoming evaluators are split into internal (type 1, true) and outside
                  // (false).
                  Map<Boolean, List<EvaluatorDto>> curContentAdjustEvaluatorRelaPar = curContentAdjustEvalRelationList
                          .stream()
                          .map(AdjustEvalRelationDto::getEvalRelationDtoList)
                          .flatMap(Collection::stream)
                          .map(EvalRelationDto::getEvaluatorDtoList)
                          .flatMap(Collection::stream)
                          .collect(Collectors.partitioningBy(obj -> "1".equals(obj.getEvaluatorType())));

                  // 校验评价者
                  validCurContentEvaluator(validateResult, contentId, dbEvaluatorRealList, curContentAdjustEvaluatorRelaPar);
            }
            return validateResult;
      }

      private void validCurContentEvaluator(Map<Long, Map<String, Object>> validateResult, Long contentId, List<DynamicObject> dbEvaluatorRealList, Map<Boolean, List<EvaluatorDto>> curContentAdjustEvaluatorRelaPar) {
            // Defaults keep the counting below working when one partition is missing.
            List<EvaluatorDto> evaluatorEmpDtoList = curContentAdjustEvaluatorRelaPar.getOrDefault(Boolean.TRUE, Collections.emptyList());
            List<EvaluatorDto> evaluatorOutDtoList = curContentAdjustEvaluatorRelaPar.getOrDefault(Boolean.FALSE, Collections.emptyList());

            // Only contents with stored evaluators are checked; a fresh result map is put for the
            // content, replacing the one written by the object check.
            if (CollectionUtils.isNotEmpty(dbEvaluatorRealList)) {
                  // 员工评价者的人次
                  List<DynamicObject> empEvaluatorObjList =
                          dbEvaluatorRealList.stream()
                                  .filter(obj -> "1".equals(obj.getString("evaluatorsource")))
                                  .collect(Collectors.toList());
                  // Counts how often each evaluator id appears in the adjustment, i.e. how many
                  // evaluations it will keep.
                  Map<Long, Integer> adjustEmployeeCountMap = evaluatorEmpDtoList
                          .stream()
                          .collect(Collectors
                                  .groupingBy(EvaluatorDto::getEvaluatorId,
                                          Collectors.collectingAndThen(Collectors.toList(), List::size)));
                  Map<String, Object> curContentResult = Maps.newHashMapWithExpectedSize(2);
                  validateResult.put(contentId, curContentResult);
                  evaluatorDelValidate(empEvaluatorObjList, adjustEmployeeCountMap, curContentResult, "evalinternalper.id");
                  // 外部评价者的人次
                  List<DynamicObject> outEvaluatorObjList =
                          dbEvaluatorRealList.stream()
                                  .filter(obj -> "2".equals(obj.getString("evaluatorsource")))
                                  .collect(Collectors.toList());
                  Map<Long, Integer> adjustOutCountMap = evaluatorOutDtoList
                          .stream()
                          .collect(Collectors
                                  .groupingBy(EvaluatorDto::getEvaluatorId,
                                          Collectors.collectingAndThen(Collectors.toList(), List::size)));
                  // Outside evaluators are matched by outsider entry id and internal ones by
                  // internal person id.
                  evaluatorDelValidate(outEvaluatorObjList, adjustOutCountMap, curContentResult, "evaloutsiderentryid");
            }
      }

      private void evaluatorDelValidate(
              List<DynamicObject> realEvaluatorList,
              Map<Long, Integer> adjustCountMap, Map<String, Object> curContentResult, String evaluatorKey) {
            // Stops at the first stored evaluator whose evaluation count would drop while it has
            // completed evaluations, writing code 101.
            for (DynamicObject realEvaluator : realEvaluatorList) {
                  long evaluatorId = realEvaluator.getLong(evaluatorKey);
                  // 原评价人次
                  int totalEvalNum = realEvaluator.getInt("totalevalnum");
                  // 调整后 评价人次
                  Integer adjustEvaluatorNum = adjustCountMap.get(evaluatorId);
                  // Example: totalevalnum 3, two appearances in the adjustment, completeevalnum 1
                  // gives an error; three appearances, or completeevalnum 0, pass; an evaluator
                  // absent from the adjustment counts as a drop.
                  if (adjustEvaluatorNum == null || adjustEvaluatorNum < totalEvalNum) {
                        // 完成人次
                        int completeEvalNum = realEvaluator.getInt("completeevalnum");
                        if (completeEvalNum != 0) {

                              String evaluatorTip = String.format(ResManager.loadKDString("评价者%s已经进行了评价，不能删除。",
                                      "EvalTaskDomainServiceImpl_0", "hrmp-bes-business"), realEvaluator.getString("evaloroutname"));
                              markError(curContentResult, evaluatorTip, "101");
                              break;
                        }
                  }


            }
      }

      /**
       * 校验当前内容下测评对象
       *
       * @param validateResult          校验结果
       * @param contentId               测评内容id
       * @param dbEvalObjPer            数据库中测评对象
       * @param allAdjustEvalObjIdList  调整中的测评对象id
       * @return                        校验是否通过
       */
      private boolean validCurContentEvalObj(Map<Long, Map<String, Object>> validateResult, Long contentId, List<DynamicObject> dbEvalObjPer, List<Long> allAdjustEvalObjIdList) {
            // Stored objects whose row ids are not in the adjustment are being removed; the first
            // such object with completed evaluations fails the content with code 102.
            boolean evalObjValidateSuccess = true;
            Map<String, Object> curContentResult = Maps.newHashMapWithExpectedSize(2);
            validateResult.put(contentId, curContentResult);
            for (DynamicObject dbEvalObj : dbEvalObjPer) {
                  long evalObjPerId = dbEvalObj.getLong("objinfoperentryid");
                  if (allAdjustEvalObjIdList.contains(evalObjPerId)) {
                        continue;
                  }
                  int completeEvalNum = dbEvalObj.getInt("completeevalnum");

                  if (completeEvalNum != 0) {
                        String evalObjTip = ResManager.loadKDString("只有评价进度为0的被测评对象允许删除。", "EvalTaskDomainServiceImpl_1", "hrmp-bes-business");
                        markError(curContentResult, evalObjTip, "102");
                        evalObjValidateSuccess = false;
                        break;
                  }
            }
            // markSuccess only fills an empty map, so a recorded error is left in place.
            markSuccess(curContentResult);
            return evalObjValidateSuccess;
      }

      private void markError(Map<String, Object> curContentResult, String errorTip, String errCode) {
            // Writes success, message and errorCode into the content's result map, replacing
            // earlier values.
            curContentResult.put("success", Boolean.FALSE);
            curContentResult.put("message", errorTip);
            curContentResult.put("errorCode", errCode);
      }

      private void markSuccess(Map<String, Object> curContentResult) {
            // Adds success true and an empty message only when nothing has been recorded for the
            // content.
            if (kd.bos.orm.util.CollectionUtils.isEmpty(curContentResult)) {
                  curContentResult.put("success", Boolean.TRUE);
                  curContentResult.put("message", "");
            }
      }

      private List<Long> getAllAdjustEvalObjIdList(Map<Long, Map<Long, Long>> empPosOrgRelId2EntryRowId, Long contentId, List<DynamicObject> dbEvalObjPer, Map<Boolean, List<EvalObjectDto>> curContentAdjustEvalRelationPar) {
            // Returns the row ids of objects the adjustment keeps; ids that map to no stored row
            // are dropped for type 1.
            List<Long> allAdjustEvalObjIdList = Lists.newArrayListWithExpectedSize(dbEvalObjPer.size());
            List<EvalObjectDto> depEmpEvalObjDtoList = curContentAdjustEvalRelationPar.get(Boolean.TRUE);
            Map<Long, Long> empPosOrgRelEvalObjEntryIdMap = empPosOrgRelId2EntryRowId.get(contentId);
            if (CollectionUtils.isNotEmpty(depEmpEvalObjDtoList) && !kd.bos.orm.util.CollectionUtils.isEmpty(empPosOrgRelEvalObjEntryIdMap)) {
                // 员工
                List<Long> empPosOrgRelEvalObjEntryIds = depEmpEvalObjDtoList.stream()
                        .map(obj -> {
                              Long empPosOrgRelId = obj.getEvalObjId();
                              return empPosOrgRelEvalObjEntryIdMap.get(empPosOrgRelId);
                        })
                        .filter(java.util.Objects::nonNull)
                        .collect(Collectors.toList());
                  allAdjustEvalObjIdList.addAll(empPosOrgRelEvalObjEntryIds);
            }

            // Objects not of type 1 are mapped through the same content map.
            List<EvalObjectDto> outEvalObjDtoList = curContentAdjustEvalRelationPar.get(Boolean.FALSE);
            if (CollectionUtils.isNotEmpty(outEvalObjDtoList)) {
                  // 部门
                  List<Long> outEvalObjEntryIds = outEvalObjDtoList.stream()
                          .map(evalObjectDto -> empPosOrgRelEvalObjEntryIdMap.get(evalObjectDto.getEvalObjId()))
                          .collect(Collectors.toList());
                  allAdjustEvalObjIdList.addAll(outEvalObjEntryIds);
            }
            return allAdjustEvalObjIdList;
      }

      /**
       * Builds content id to (evalobjid to object row id) for the given tasks, keeping the first
       * row when an object occurs twice.
       */
      private Map<Long, Map<Long, Long>> getEvalObjDepEmpId2EntryRowId(List<Long> evalTaskIdList) {
            DynamicObject[] evalTaskDOArr = REPOSITORY_TASK.query(
                    "objinfopersubentry.id,objinfopersubentry.empposorgrelid,objinfopersubentry.perdatasource,objinfopersubentry.evalobjid",
                    new QFilter[] {new QFilter("id", "in", evalTaskIdList)});

            Map<Long, Map<Long, Long>> contentEvalObjMap = new HashMap<>(16);
            for (DynamicObject evalTaskObj : evalTaskDOArr) {
                  DynamicObjectCollection contentEntry = evalTaskObj.getDynamicObjectCollection("contententryentity");
                  for (DynamicObject contentObj : contentEntry) {
                        Map<Long, Long> evalObjId2EntryId =
                                contentObj.getDynamicObjectCollection("objinfopersubentry")
                                        .stream()
                                        .collect(Collectors.toMap(v -> v.getLong("evalobjid"), v -> v.getLong("id"), (v1, v2) -> v1));
                        contentEvalObjMap.put(contentObj.getLong("id"), evalObjId2EntryId);
                  }
            }
            return contentEvalObjMap;
      }






      @Override
      public List<DynamicObject> queryAuthTaskAndContentInfo() {
            // Returns all tasks, newest first, that the permission service allows for the current
            // user.
            log.info("EvalTaskDomainServiceImpl queryAuthTaskAndContentInfo start");
            //存放 返回的 授权后的测评任务的 对象
            List<DynamicObject> authTaskInfo =  new ArrayList<>(16);

            //查询全部的测评任务，按创建时间倒序
            String orderBy = "createtime DESC";
            // The filter 1 = 1 matches every task; sorting by createtime DESC fixes the order of
            // the returned list.
            DynamicObject[] evalTaskDOs = REPOSITORY_TASK.query("id,number,name,evaltaskstatus,startdate,planenddate,enddate,evalscen,adminorg,createtime,modifytime," +
                         "contententryentity.contentname,contententryentity.contentcode,contententryentity.evaledobjtype,contententryentity.evaltemp", new QFilter[]{new QFilter("1", "=", 1)}, orderBy);

            List<DynamicObject> evalTaskDOList = Arrays.asList(evalTaskDOs.clone());

            List<Long> taskIds = evalTaskDOList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
            log.info("EvalTaskDomainServiceImpl queryAuthTaskAndContentInfo taskIds is {}:", taskIds.toString());
            //调用 公共BOS服务查询是否拥有任务数据的权限

            BesHRMPService hrmpService = new BesHRMPService();
            // One permission call for all task ids against soeem_evaltask; the other argument is
            // passed through as is.
            Map<Long ,Boolean> taskIdsAuthInfo =  hrmpService.getDataPermResult(taskIds, "4+QMSV7BUV1=", "soeem_evaltask");

            // Only tasks whose permission entry is true are kept, in query order.
            for(int index = 0 ; index < evalTaskDOs.length ; index++){
                  Long taskId = evalTaskDOs[index].getLong("id");
                  if(taskIdsAuthInfo.get(taskId)){
                        authTaskInfo.add(evalTaskDOs[index]);
                  }
            }
            log.info("EvalTaskDomainServiceImpl queryAuthTaskAndContentInfo end");
            return authTaskInfo;
      }

      // 获取任务测评内容结果
      @Override
      public List<EvalObjectResultDto> queryTaslContentEvalResult(Long taskId,List<Long> contentIds) {
            // For each content id, builds a result DTO holding per-object total scores and
            // group-wise indicator scores, read from person or organisation tracking rows by
            // object type.
            log.info("EvalTaskDomainServiceImpl queryTaslContentEvalResult start");
            List<EvalObjectResultDto> evalObjectResult = new ArrayList<>(contentIds.size());
            //去获取评价结果
            EvalTaskDomainServiceImpl evalTaskDomainServiceImpl =  new EvalTaskDomainServiceImpl();
            DynamicObject taskObj = HR_BASE_SERVICE_HELPER.queryOne(taskId);
            TrackEvalObjPerEntityService trackEvalObjPerEntityService = new TrackEvalObjPerEntityService();
            trackEvalObjPerEntityService.queryByTaskId(taskId);
            //循环测评内容  去获取测评结果
            for(int index = 0 ; index< contentIds.size() ; index++){
                  Long contentId = contentIds.get(index);
                  // A content id not on the task leaves the type empty, so nothing is added to the
                  // result for it.
                  DynamicObject contentDO = getContentDOById(taskObj,contentId);
                  String evaledObjType = "";
                  EvalObjectResultDto evalContentRes = new EvalObjectResultDto();
                  if(contentDO != null){
                        //测评对象类型 10  个人    20 部门
                        evaledObjType = contentDO.getString("evaledobjtype");
                        evalContentRes.setEvalTaskId(taskId);
                        evalContentRes.setEvalTaskName(taskObj.getString("name"));
                        evalContentRes.setEvalContentId(contentId);
                        evalContentRes.setEvalContentName(contentDO.getString("contentname"));
                        //评价对象类型设置
                        evalContentRes.setEvalObjType(evaledObjType);
                  }

                  // Type 10 reads bes_trackevalobjper and type 20 reads bes_trackevalobjorg; any
                  // other type adds nothing.
                  if(evaledObjType.equals("10")){
                        //查询个人单独处理
                        HRBaseServiceHelper objReshelperService = new HRBaseServiceHelper("bes_trackevalobjper");

                        // Only tracking rows of this task and content whose removemark is 0 are
                        // read.
                        DynamicObject[] perResultDOs = this.getEvalObjPerResultDOs(objReshelperService,taskId,contentId);
                        List<EvalObjectPersonResultInfo> evalObjPerResults = new ArrayList<>(16);
                        for(DynamicObject perResDO : perResultDOs){
                              EvalObjectPersonResultInfo evalObjPerRes = new EvalObjectPersonResultInfo();
                              evalObjPerRes.setPerName(perResDO.getString("pername"));
                              evalObjPerRes.setPerNumber(perResDO.getString("pernumber"));
                              evalObjPerRes.setPerCompany(perResDO.getString("percompany"));
                              evalObjPerRes.setPerAdminOrg(perResDO.getString("peradminorg"));
                              evalObjPerRes.setPerPosition(perResDO.getString("perposition"));
                              evalObjPerRes.setPerJob(perResDO.getString("perjob"));
                              evalObjPerRes.setTotalScore(perResDO.getBigDecimal("totalscore"));
                              DynamicObjectCollection scoreentryDOC = perResDO.getDynamicObjectCollection("scoreentry");
                              //测评结果的分组指标分数填充处理
                              if(contentDO != null){
                                    // Scores are grouped using the content's copied indicators and
                                    // groups.
                                    evalObjPerRes.setGroups(this.getGroupIndicatorScoreInfos(contentDO, scoreentryDOC));
                              }
                              evalObjPerResults.add(evalObjPerRes);
                        }
                        evalContentRes.setEvalObjectPersonResult(evalObjPerResults);
                        evalObjectResult.add(evalContentRes);

                  }else if(evaledObjType.equals("20")){
                        //查询组织单独处理
                        HRBaseServiceHelper objReshelperService = new HRBaseServiceHelper("bes_trackevalobjorg");
                        // Same filters as for persons, on the organisation tracking entity.
                        DynamicObject[] orgResultDOs = this.getEvalObjOrgResultDOs(objReshelperService,taskId,contentId);
                        List<EvalObjectOrgResultInfo> evalObjOrgResults = new ArrayList<>(16);
                        for(DynamicObject orgResDO : orgResultDOs){
                              EvalObjectOrgResultInfo evalObjOrgRes = new EvalObjectOrgResultInfo();
                              evalObjOrgRes.setOrgName(orgResDO.getString("orgname"));
                              evalObjOrgRes.setOrgNumber(orgResDO.getString("orgnumber"));
                              evalObjOrgRes.setInstitutionalType(orgResDO.getString("institutionaltype"));
                              evalObjOrgRes.setParManageOrg(orgResDO.getString("parmanageorg"));
                              evalObjOrgRes.setRegisterDate(orgResDO.getDate("registerdate"));
                              evalObjOrgRes.setSubCompany(orgResDO.getString("subcompany"));
                              evalObjOrgRes.setTotalScore(orgResDO.getBigDecimal("totalscore"));
                              DynamicObjectCollection scoreentryDOC = orgResDO.getDynamicObjectCollection("scoreentry");
                              //测评结果的分组指标分数填充处理
                              if(contentDO != null){
                                    evalObjOrgRes.setGroups(this.getGroupIndicatorScoreInfos(contentDO, scoreentryDOC));
                              }
                              evalObjOrgResults.add(evalObjOrgRes);
                        }
                        evalContentRes.setEvalObjectObjResult(evalObjOrgResults);
                        evalObjectResult.add(evalContentRes);
                  }

            }
            log.info("EvalTaskDomainServiceImpl queryTaslContentEvalResult evalObjectResult is :{}", evalObjectResult);
            return evalObjectResult;
      }

      /**
       * Builds one group per distinct indicator group, in first-seen order, each holding its
       * indicators' weighted average scores. Example: indicators A (group 5), B (group 0), C
       * (group 5, classify 2) give groups 5 then 0; group 5 holds A only and group 0 holds B.
       */
      private List<EvalGroup> getGroupIndicatorScoreInfos(DynamicObject contentDO,  DynamicObjectCollection scoreentryDOC){
            List<EvalGroup> evalGroups = new ArrayList<>(16);
            DynamicObjectCollection indicatorsubentry = contentDO.getDynamicObjectCollection("indicatorsubentry");
            DynamicObjectCollection groupsubentry = contentDO.getDynamicObjectCollection("groupsubentry");
            List<EvalIndicatorScore> evalIndicatorScores = new ArrayList<>(16);

            for(DynamicObject scoreEntry : scoreentryDOC){
                  EvalIndicatorScore evalIndSocObj = new EvalIndicatorScore();
                  Long indicatorId = scoreEntry.getLong("scoreevalindientryid");
                  evalIndSocObj.setIndicatorId(indicatorId);

                  evalIndSocObj.setIndicatorScore(scoreEntry.getBigDecimal("weightedavgscore"));
                  DynamicObject indicatorDO = this.getIndicatorDO(indicatorsubentry, indicatorId);
                  // A score row whose indicator is not on the content keeps no group or type and
                  // so ends up in no group.
                  if(indicatorDO != null){
                        evalIndSocObj.setIndicatorName(indicatorDO.getString("indicatorname"));
                        DynamicObject indicatorbaseDO = indicatorDO.getDynamicObject("indicatorbase");
                        if(indicatorbaseDO != null){
                              evalIndSocObj.setIndicatorNumber(indicatorbaseDO.getString("number"));
                        }else {
                              evalIndSocObj.setIndicatorNumber("");
                        }
                        evalIndSocObj.setIndicatorType(indicatorDO.getString("indicatorclassify"));
                        Long indicatorGroupId = indicatorDO.getLong("group");
                        evalIndSocObj.setIndicatorGroupId(indicatorGroupId);
                        // Group id 0 means no group; such indicators are gathered under the fixed
                        // name indicatorHaveNoGroup.
                        if(indicatorGroupId.equals(0L)){
                              evalIndSocObj.setIndicatorGroupName("indicatorHaveNoGroup");
                        }else{
                              evalIndSocObj.setIndicatorGroupName(this.getGroupName(groupsubentry, indicatorGroupId));
                        }
                        //记录指标所属的分组，未记录过的分组才添加
                        if(! this.checkIsHaveGroupInfo(evalGroups, indicatorGroupId)){
                              EvalGroup groupObj = new EvalGroup();
                              groupObj.setGroupId(evalIndSocObj.getIndicatorGroupId());
                              groupObj.setGroupName(evalIndSocObj.getIndicatorGroupName());
                              evalGroups.add(groupObj);
                        }
                  }
                  evalIndicatorScores.add(evalIndSocObj);
            }
            //给各组中填充评价分数数据,排除指标分类为2的数据
            for(EvalGroup groupObj : evalGroups){
                  List<EvalIndicatorScore> groupIndScores = new ArrayList<>(16);
                  for(EvalIndicatorScore  indicatorScore : evalIndicatorScores){
                        if(groupObj.getGroupId().equals(indicatorScore.getIndicatorGroupId())){
                              // Indicators with classification 2 are left out of the group lists
                              // even though their group was registered.
                              if(! indicatorScore.getIndicatorType().equals("2")){
                                    groupIndScores.add(indicatorScore);
                              }
                        }
                  }
                  groupObj.setIndicatorScores(groupIndScores);
            }
            return evalGroups;
      }

      /**
       * Linear scan over the groups collected so far.
       */
      private Boolean checkIsHaveGroupInfo(List<EvalGroup> evalGroups ,Long groupId){
            Boolean isHaveGroupObj = false;
            for(EvalGroup groupObj : evalGroups){
                  if(groupObj.getGroupId().equals(groupId)){
                        isHaveGroupObj = true;
                  }
            }
            return isHaveGroupObj;
      }

      private String getGroupName(DynamicObjectCollection groupsubentry, Long groupId){
            // Returns the name of the last matching group, or an empty string when none matches.
            String groupName = "";
            for(DynamicObject group : groupsubentry){
                  if(groupId.equals(group.getLong("id"))){
                        groupName = group.getString("groupname");
                  }
            }
            return groupName;
      }

      private DynamicObject getIndicatorDO(DynamicObjectCollection indicatorsubentry, Long indicatorId){
            // Returns the last matching indicator row, or null when the id is not on the content.
            DynamicObject indicatorDO = null;
            for(DynamicObject indicatorsub : indicatorsubentry){
                  if(indicatorId.equals(indicatorsub.getLong("id"))){
                        indicatorDO  =  indicatorsub;
                  }
            }
            return indicatorDO;
      }

      private DynamicObject getContentDOById(DynamicObject taskObj , Long contentId){
            // Returns the content row with the id, or null when the task has no such row.
            DynamicObject contentDO = null;
            DynamicObjectCollection contentDOC = taskObj.getDynamicObjectCollection("contententryentity");
            if( contentDOC != null){
                  for(DynamicObject conDO : contentDOC){
                        if(contentId.equals(conDO.getLong("id"))){
                              contentDO = conDO;
                        }
                  }
            }
            return contentDO;
      }

      private DynamicObject[] getEvalObjPerResultDOs(HRBaseServiceHelper objReshelperService, Long taskId,  Long contentId){
            // Tracking rows of one task and content, excluding removed ones, with their score
            // rows.
            QFilter taskFilter = new QFilter("evaltask", "=", taskId);
            QFilter contentFilter = new QFilter("taskcontentid", "=", contentId);
            QFilter removedFilter = new QFilter("removemark", "=", "0");
            return objReshelperService.query("id,pername,pernumber,percompany,peradminorg,perposition,perjob,totalscore,"  +
                        "scoreentry.scoreevalindientryid,scoreentry.weightedavgscore",
                    new QFilter[]{taskFilter,contentFilter,removedFilter});
      }


      private DynamicObject[] getEvalObjOrgResultDOs(HRBaseServiceHelper objReshelperService, Long taskId,  Long contentId){
            // Organisation counterpart with organisation fields.
            QFilter taskFilter = new QFilter("evaltask", "=", taskId);
            QFilter contentFilter = new QFilter("taskcontentid", "=", contentId);
            QFilter removedFilter = new QFilter("removemark", "=", "0");
            return objReshelperService.query("id,orgname,orgnumber,institutionaltype,parmanageorg,registerdate,subcompany,totalscore,"  +
                        "scoreentry.scoreevalindientryid,scoreentry.weightedavgscore",
                    new QFilter[]{taskFilter,contentFilter,removedFilter});
      }


      @Override
      public Map<String, Object> getEvalBodys(Long evalTaskId) {
            Map<String,Object> resMap = Maps.newHashMapWithExpectedSize(16);
            // success is the string true, not a Boolean, and the list of bodies goes out as a JSON
            // string under resultInfo.
            resMap.put("success","true");

            List<Map<String,Object>> bodys = new ArrayList<>(10);

            HRBaseServiceHelper taskServiceHelper = new HRBaseServiceHelper("bes_evaltask");
            DynamicObject taskDy = taskServiceHelper.queryOne(evalTaskId);

            DynamicObjectCollection contentEntryEntity = taskDy.getDynamicObjectCollection("contententryentity");

            //收集测评内容信息
            for(DynamicObject content : contentEntryEntity){
                  DynamicObjectCollection evaluatorEntry = content.getDynamicObjectCollection("evaluatorrealsubentry");

                  //清除重复测评主体
                  Set<Long> evalBodys = new HashSet<>(16);
                      for(DynamicObject entry : evaluatorEntry){
                            Long evalBody = entry.getLong("evalbody.id");
                            // Null and 0 body ids are skipped before the set sees them; add
                            // returns false for a body already listed for this content.
                            if(!java.util.Objects.isNull(evalBody) && 0!=evalBody && evalBodys.add(evalBody))
                                {
                                    Map<String,Object> map = new HashMap(16);
                                    map.put("evalbodyid",entry.getLong("evalbody.id"));
                                    map.put("evalbodyname",entry.getString("evalbody.name"));
                                    map.put("evalbodyweightreal",entry.get("evalbodyweightreal"));
                                    map.put("evalbodydesreal",entry.getString("evalbodydesreal"));
                                    map.put("contentid",content.getLong("id"));
                                    map.put("contentname",content.getString("contentname"));
                                    bodys.add(map);
                                }
                      }
            }

            resMap.put("resultInfo", SerializationUtils.toJsonString(bodys));
            return resMap;
      }

      @Override
      public Map<String, Object> getEvaluatorsByEvalBodys(Long evalTaskId, Map<Long, Set<Long>> cont2bodys) {
            Map<String,Object> resMap = Maps.newHashMapWithExpectedSize(16);
            // Returns one map per evaluator, keyed inner or outer, for the relation rows whose
            // body is in the content's body set.
            resMap.put("success","true");
            List<Map<String, Map<String,Object>>> resultInfos = Lists.newArrayListWithExpectedSize(10);

            for (Map.Entry<Long, Set<Long>> entry : cont2bodys.entrySet()) {
                  Long contId = entry.getKey();
                  Set<Long> bodys = entry.getValue();
                  HRBaseServiceHelper taskServiceHelper = new HRBaseServiceHelper("bes_evaltask");
                  DynamicObject task = taskServiceHelper.queryOne(evalTaskId);
                  DynamicObjectCollection contentEntryEntity = task.getDynamicObjectCollection("contententryentity");
                  // Content ids are compared as strings; an id not on the task leaves the Optional
                  // empty and get throws NoSuchElementException.
                  Optional<DynamicObject> content = contentEntryEntity.stream().filter(contentEntry -> HRStringUtils.equals(contId.toString(),contentEntry.getString("id"))).findFirst();
                  DynamicObjectCollection realOutsiders = content.get().getDynamicObjectCollection("realoutsidersubentry");
                  //评价者的 实体 id +评价者信息
                  HashMap<String,DynamicObject> realOutsiderMap = new HashMap<>(16);
                  // Outside evaluator rows by id string, for resolving the ids stored on relation
                  // rows.
                  realOutsiders.forEach(realOutsider -> realOutsiderMap.put(realOutsider.getString("id"),realOutsider));
                  DynamicObjectCollection evaluatorReals = content.get().getDynamicObjectCollection("evaluatorrealsubentry");
                  evaluatorReals.forEach(evaluatorReal -> {
                        Long bodyId = evaluatorReal.getLong("evalbody.id");
                        if (bodys.contains(bodyId)) {
                              //内部评价者
                              DynamicObjectCollection inEvaluators = evaluatorReal.getDynamicObjectCollection("inevaluator");
                              // One inner map per internal evaluator with employee id, number and
                              // name.
                              for (DynamicObject inEvaluator : inEvaluators) {
                                    Map<String,Map<String,Object>> evaluator =  Maps.newHashMapWithExpectedSize(16);
                                
                                    Map<String, Object> inner = Maps.newHashMapWithExpectedSize(16);

                                    inner.put("contentid", content.get().getLong("id"));
                                    inner.put("evalbodyid",bodyId);
                                    inner.put("inneremployeeid",inEvaluator.getLong("fbasedataid.id"));
                                    inner.put("innernumber",inEvaluator.getString("fbasedataid.person.number"));
                                    inner.put("innername",inEvaluator.getString("fbasedataid.person.name"));
                                    evaluator.put("inner",inner);
                                    resultInfos.add(evaluator);
                              }
                              //外部评价者
                              String evaluatorOuter = evaluatorReal.getString("outevaluator_tag");
                              if (HRStringUtils.isNotEmpty(evaluatorOuter)) {
                                    // Stored outside ids are split on commas and trimmed before
                                    // lookup, e.g. "11, 12" yields outsiders 11 and 12.
                                    String[] evaluatorOuters = evaluatorOuter.split(",");
                                    for (String evaluatorOuterId : evaluatorOuters) {
                                          if (HRStringUtils.isNotEmpty(evaluatorOuterId)) {

                                                Map<String,Map<String,Object>> evaluator =  Maps.newHashMapWithExpectedSize(16);
                                                Map<String, Object> outer = Maps.newHashMapWithExpectedSize(16);
                                                DynamicObject realOutsiderDy = realOutsiderMap.get(evaluatorOuterId.trim());
                                                outer.put("contentid", content.get().getLong("id"));
                                                outer.put("evalbodyid",bodyId);
                                                outer.put("outerid",realOutsiderDy.getLong("id"));
                                                outer.put("outerevaloroutname",realOutsiderDy.getString("evaloroutname"));
                                                outer.put("outerevalorouttel",realOutsiderDy.getString("evalorouttel"));
                                                outer.put("outerevaloroutemail",realOutsiderDy.getString("evaloroutemail"));
                                                outer.put("outerevaloroutcompany",realOutsiderDy.getString("evaloroutcompany"));
                                                outer.put("outerevaloroutadminorg",realOutsiderDy.getString("evaloroutadminorg"));
                                                outer.put("outerevaloroutpos",realOutsiderDy.getString("evaloroutpos"));
                                                outer.put("outerevaloroutjob",realOutsiderDy.getString("evaloroutjob"));
                                                evaluator.put("outer",outer);
                                                resultInfos.add(evaluator);
                                          }
                                    }
                              }
                        }
                  });
            }
            resMap.put("resultInfo", SerializationUtils.toJsonString(resultInfos));
            return resMap;
      }

      public String getNoLoginSettingParam(String realAnon, String specificEvaluator, String anonMode, String noLoginSetting) {
            // String-based form of the no-login rule: the setting passes through only for
            // anonymous, specific-evaluator, mode 20 content, otherwise the empty string.
            if ("2".equals(realAnon) && "10".equals(specificEvaluator) && "20".equals(anonMode)) {
                  return noLoginSetting;
            }
            return "";
      }
}

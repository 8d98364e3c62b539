package kd.scm.bid.business.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.BidTestData;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

class BidStepInteractiveHelperTest {

    private static final String LAYOUT = "标段一:供应商A,供应商B;标段二:供应商A,供应商B";

    @BeforeEach
    void reset() {
        BidTestData.reset();
    }

    static DynamicObject[] bills(String form, DynamicObject p) {
        return BusinessDataServiceHelper.load(form, "id", new QFilter[] {new QFilter("bidproject", "=", p.getPkValue())});
    }

    static DynamicObject status(DynamicObject bill, String s) {
        bill.set("billstatus", s);
        return BidTestData.save(bill);
    }

    static String currentStep(DynamicObject p) {
        return BidTestData.load(p.getPkValue(), "bid_project").getString("currentstep");
    }

    /** Section names with their suppliers' names. */
    static String layout(DynamicObject bill) {
        return bill.getDynamicObjectCollection("bidsection").stream()
            .map(s -> s.getString("sectionname") + ":" + s.getDynamicObjectCollection("supplierentry").stream()
                .map(e -> e.getDynamicObject("supplier").getString("name")).collect(Collectors.joining(",")))
            .collect(Collectors.joining(";"));
    }

    /** J6: the next steps follow the steps switched on in the saved project. */
    @Test
    void nextStepsFollowTheProjectsSteps() {
        DynamicObject full = BidTestData.project("bidpublish", "bidanswerquestion", "bidopen", "bidevaluation",
            "biddecision").project;
        assertArrayEquals(new BidStepEnum[] {BidStepEnum.BidPublish},
            BidStepInteractiveHelper.getNextStep(full, BidStepEnum.BidProject));
        assertArrayEquals(new BidStepEnum[] {BidStepEnum.BidAnswerQuestion},
            BidStepInteractiveHelper.getNextStep(full, BidStepEnum.BidPublish));
        assertArrayEquals(new BidStepEnum[] {BidStepEnum.BidOpen},
            BidStepInteractiveHelper.getNextStep(full, BidStepEnum.BidAnswerQuestion));
        assertArrayEquals(new BidStepEnum[0], BidStepInteractiveHelper.getNextStep(full, BidStepEnum.BidDecision));

        DynamicObject noQuestions = BidTestData.project("bidpublish", "bidopen", "bidevaluation", "biddecision").project;
        assertArrayEquals(new BidStepEnum[] {BidStepEnum.BidOpen},
            BidStepInteractiveHelper.getNextStep(noQuestions, BidStepEnum.BidPublish));

        DynamicObject noOpening = BidTestData.project("bidpublish", "bidanswerquestion", "biddecision").project;
        assertArrayEquals(new BidStepEnum[] {BidStepEnum.BidAnswerQuestion, BidStepEnum.BidDecision},
            BidStepInteractiveHelper.getNextStep(noOpening, BidStepEnum.BidPublish));
    }

    /** Split opening: with one opened bill left, evaluation leads back to opening; with two, on to the decision. */
    @Test
    void splitOpeningLeadsEvaluationBackToOpening() {
        DynamicObject p = BidTestData.project("bidopen", "bidevaluation", "biddecision").project;
        p.set("bidopentype", "TECHBUSINESS");
        BidTestData.save(p);
        BidTestData.saved("bid_bidopen", "bidproject", p, "billstatus", "O", "opentype", "BUSSINESS");
        assertArrayEquals(new BidStepEnum[] {BidStepEnum.BidOpen},
            BidStepInteractiveHelper.getNextStep(p, BidStepEnum.BidEvaluation));
        BidTestData.saved("bid_bidopen", "bidproject", p, "billstatus", "O", "opentype", "TECHNICAL");
        assertArrayEquals(new BidStepEnum[] {BidStepEnum.BidDecision},
            BidStepInteractiveHelper.getNextStep(p, BidStepEnum.BidEvaluation));
    }

    /** J7: clarification alone brings publishing; the publish bill is made once while one is in A, Q or E. */
    @Test
    void advancingCreatesThePublishBillOnce() {
        DynamicObject p = BidTestData.project("clarificaiton", "bidpublish", "bidopen").project;
        BidProjectServiceImpl svc = new BidProjectServiceImpl();
        svc.generatorNextStepBill(p.getPkValue());
        assertEquals(",Clarificaiton,BidPublish,", currentStep(p));
        DynamicObject pub = bills("bid_bidpublish", p)[0];
        assertEquals("A", pub.getString("billstatus"));
        assertEquals(LAYOUT, layout(pub));
        for (String s : new String[] {"A", "Q", "E", "P"}) {
            status(pub, s);
            svc.generatorNextStepBill(p.getPkValue());
        }
        assertEquals(2, bills("bid_bidpublish", p).length);
    }

    /** J7, 3 arguments: params reach the publish bill; after evaluation come the negotiation or the decision. */
    @Test
    void threeArgumentAdvanceCreatesPublishNegotiationAndDecision() {
        Map<String, Object> params = Collections.singletonMap("remark", "R1");
        DynamicObject p = BidTestData.project("bidpublish", "bidevaluation", "biddecision").project;
        p.set("evaluatedecideway", BidTestData.saved("bid_evaluatedecideway", "name", new OrmLocaleValue("综合评分法")));
        BidTestData.save(p);
        new BidProjectServiceImpl().createNextStep(p, params, BidStepEnum.BidProject);
        DynamicObject pub = bills("bid_bidpublish", p)[0];
        assertEquals("R1", pub.getString("remark"));
        status(pub, "P");
        new BidEvaluationServiceImpl().createNextStep(p, params, BidStepEnum.BidEvaluation);
        DynamicObject dec = BidTestData.load(bills("bid_decision", p)[0].getPkValue(), "bid_decision");
        assertEquals("A", dec.getString("billstatus"));
        assertEquals(LAYOUT, layout(dec));
        assertEquals(",BidDecision,", currentStep(p));

        DynamicObject q = BidTestData.project("bidevaluation", "bidbustalk", "biddecision").project;
        new BidEvaluationServiceImpl().createNextStep(q, params, BidStepEnum.BidEvaluation);
        assertEquals(1, bills("bid_bustalk", q).length);
        assertEquals(0, bills("bid_decision", q).length);
        assertEquals(",BidBustalk,", currentStep(q));
    }

    /** J8: unstarted next-step bills are rolled back; a started one aborts the rollback and keeps every bill. */
    @Test
    void rollbackDeletesOnlyUnstartedNextStepBills() {
        DynamicObject p = BidTestData.project("bidpublish").project;
        Long id = (Long) p.getPkValue();
        BidProjectServiceImpl svc = new BidProjectServiceImpl();
        svc.generatorNextStepBill(id);
        assertTrue(svc.checkNextStepUnStarted(p, BidStepEnum.BidProject));
        assertTrue(svc.checkBillIsStatus(id, "bid_bidpublish", BillStatusEnum.DISBEGIN));
        assertFalse(BidStepInteractiveHelper.checkStepComplete(id, BidStepEnum.BidPublish));
        assertTrue(svc.deleteNextStepUnStarted(p, BidStepEnum.BidProject));
        assertEquals(0, bills("bid_bidpublish", p).length);
        assertEquals(",BidProject,", currentStep(p));

        svc.generatorNextStepBill(id);
        BidTestData.saved("bid_bidpublish", "bidproject", p, "billstatus", "C");
        assertFalse(svc.deleteNextStepUnStarted(p, BidStepEnum.BidProject));
        assertEquals(2, bills("bid_bidpublish", p).length);
        assertTrue(BidStepInteractiveHelper.checkStepComplete(id, BidStepEnum.BidPublish));
        assertTrue(BidStepInteractiveHelper.checkStepComplete(id, BidStepEnum.BidOpen));
    }
}

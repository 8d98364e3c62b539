/*
 * Tests the bid step sequence. getNextStep is checked against projects built with different
 * enabled steps, and the service implementations create, refuse or roll back the next step's bill.
 * Projects come from BidTestData.project with the step keys to enable, and each bill is steered by
 * setting its billstatus and saving it. A project's currentstep is read back from the store as a
 * comma-wrapped list such as ",BidPublish,". The shared reset gives each test an empty store,
 * which the exact bill counts rely on.
 */
package kd.scm.bid.business.helper;

import static kd.scm.bid.business.BidTestData.bills;
import static kd.scm.bid.business.BidTestData.load;
import static kd.scm.bid.business.BidTestData.project;
import static kd.scm.bid.business.BidTestData.save;
import static kd.scm.bid.business.BidTestData.saved;
import static kd.scm.bid.common.enums.BidStepEnum.*;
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
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidPublishServiceImpl;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

class BidStepInteractiveHelperTest {

    /**
     * This is the layout() string expected for the fixture's two sections, each with suppliers A
     * and B.
     */
    private static final String LAYOUT = "标段一:供应商A,供应商B;标段二:供应商A,供应商B";
    private final BidProjectServiceImpl svc = new BidProjectServiceImpl();

    @BeforeEach
    void reset() {
        kd.scm.bid.business.BidTestData.reset();
    }

    private static void next(DynamicObject p, BidStepEnum current, BidStepEnum... expected) {
        // The expected steps must match in order as well as in content.
        assertArrayEquals(expected, BidStepInteractiveHelper.getNextStep(p, current));
    }

    private static String currentStep(DynamicObject p) {
        // The project is reloaded because the services save currentstep themselves, leaving p's
        // in-memory copy stale.
        return load(p.getPkValue(), "bid_project").getString("currentstep");
    }

    /** Section names with their suppliers' names. */
    private static String layout(DynamicObject bill) {
        // Sections are joined with ";" and their supplier names with ",", the same form as LAYOUT.
        return bill.getDynamicObjectCollection("bidsection").stream()
            .map(s -> s.getString("sectionname") + ":" + s.getDynamicObjectCollection("supplierentry").stream()
                .map(e -> e.getDynamicObject("supplier").getString("name")).collect(Collectors.joining(",")))
            .collect(Collectors.joining(";"));
    }

    @Test
    void nextStepsFollowTheProjectsSteps() {
        DynamicObject full = project("bidpublish", "bidanswerquestion", "bidopen", "bidevaluation", "biddecision").project;
        // From the project step, the first enabled step comes next.
        next(full, BidProject, BidPublish);
        next(full, BidAnswerQuestion, BidOpen);
        // Decision is the last step, so an empty array is expected.
        next(full, BidDecision);
        // Without questions, publishing leads straight to opening.
        next(project("bidpublish", "bidopen", "bidevaluation", "biddecision").project, BidPublish, BidOpen);
        // after the questions, with no opening or evaluation, the decision comes too
        next(project("bidpublish", "bidanswerquestion", "biddecision").project, BidPublish, BidAnswerQuestion,
            BidDecision);
        // but not with an evaluation; clarification alone brings publishing only when that is on
        next(project("bidanswerquestion", "bidevaluation", "biddecision").project, BidPublish, BidAnswerQuestion);
        // With only clarification enabled, the project step yields itself and Clarificaiton;
        // publishing is off, so it does not appear.
        next(project("clarificaiton").project, BidProject, Clarificaiton);
    }

    /** The project's i-th opening bill, loaded whole. */
    private static DynamicObject opening(DynamicObject p, int i) {
        // Index 0 is expected to be the technical opening and index 1 the business one, in the
        // order the test creates them.
        return load(bills("bid_bidopen", p.getPkValue())[i].getPkValue(), "bid_bidopen");
    }

    /** Split opening: technical first; one opened bill leads evaluation back to opening, of the business part. */
    @Test
    void splitOpeningLeadsEvaluationBackToOpening() {
        DynamicObject p = project("bidopen", "bidevaluation", "biddecision").project;
        p.set("bidopentype", "TECHBUSINESS");
        save(p);
        // Running the publish service's next step creates the first opening bill.
        new BidPublishServiceImpl().generatorNextStepBill(p.getPkValue());
        DynamicObject tech = opening(p, 0);
        assertEquals("A TECHNICAL", tech.getString("billstatus") + " " + tech.getString("opentype"));
        // The technical opening is marked opened (O), so evaluation is checked with one part done.
        tech.set("billstatus", "O");
        save(tech);
        // Evaluation still points back to opening, because the business part is not yet opened.
        next(p, BidEvaluation, BidOpen);
        new BidEvaluationServiceImpl().createNextStep(p, BidEvaluation);
        DynamicObject business = opening(p, 1);
        assertEquals("A BUSSINESS", business.getString("billstatus") + " " + business.getString("opentype"));
        business.set("billstatus", "O");
        save(business);
        // With both openings in O, evaluation moves on to decision.
        next(p, BidEvaluation, BidDecision);
    }

    /** Clarification brings publishing; no second bill while one is in A, Q or E. */
    @Test
    void advancingCreatesThePublishBillOnce() {
        DynamicObject p = project("clarificaiton", "bidpublish", "bidopen").project;
        svc.generatorNextStepBill(p.getPkValue());
        // Both clarification and publishing are listed as current.
        assertEquals(",Clarificaiton,BidPublish,", currentStep(p));
        DynamicObject pub = bills("bid_bidpublish", p.getPkValue())[0];
        for (String s : new String[] {"A", "Q", "E", "P"}) {
            pub.set("billstatus", s);
            save(pub);
            svc.generatorNextStepBill(p.getPkValue());
            // A, Q and E each keep the count at 1; only after P does the next advance add a second
            // publish bill, giving 2.
            assertEquals("P".equals(s) ? 2 : 1, bills("bid_bidpublish", p.getPkValue()).length, s);
        }
    }

    /** 3 arguments: params reach the publish bill; evaluation leads to negotiation or decision. */
    @Test
    void threeArgumentAdvanceCreatesPublishNegotiationAndDecision() {
        Map<String, Object> params = Collections.singletonMap("remark", "R1");
        DynamicObject p = project("bidpublish", "bidevaluation", "biddecision").project;
        // The evaluation method is a saved bid_evaluatedecideway named 综合评分法.
        p.set("evaluatedecideway", saved("bid_evaluatedecideway", "name", new OrmLocaleValue("综合评分法")));
        save(p);
        // Passing the params to the project step's advance is what puts remark R1 on the new
        // publish bill.
        svc.createNextStep(p, params, BidProject);
        DynamicObject pub = bills("bid_bidpublish", p.getPkValue())[0];
        assertEquals("R1", pub.getString("remark"));
        pub.set("billstatus", "P");
        save(pub);
        // The decision bill starts in A, with the fixture's sections and suppliers copied in.
        new BidEvaluationServiceImpl().createNextStep(p, params, BidEvaluation);
        DynamicObject dec = load(bills("bid_decision", p.getPkValue())[0].getPkValue(), "bid_decision");
        assertEquals("A", dec.getString("billstatus"));
        assertEquals(LAYOUT, layout(dec));
        // currentstep is replaced by the decision step alone.
        assertEquals(",BidDecision,", currentStep(p));

        // With negotiation enabled, evaluation creates a bid_bustalk bill instead of a decision
        // bill.
        DynamicObject q = project("bidevaluation", "bidbustalk", "biddecision").project;
        new BidEvaluationServiceImpl().createNextStep(q, params, BidEvaluation);
        assertEquals(1, bills("bid_bustalk", q.getPkValue()).length);
        assertEquals(0, bills("bid_decision", q.getPkValue()).length);
        assertEquals(",BidBustalk,", currentStep(q));
    }

    /** A started next-step bill aborts the rollback; A, Q, E bills go, void ones are left alone. */
    @Test
    void rollbackDeletesOnlyUnstartedNextStepBills() {
        DynamicObject p = project("bidpublish").project;
        Long id = (Long) p.getPkValue();
        svc.generatorNextStepBill(id);
        // The fresh publish bill counts as unstarted, is in DISBEGIN, and leaves the publish step
        // incomplete.
        assertTrue(svc.checkNextStepUnStarted(p, BidProject));
        assertTrue(svc.checkBillIsStatus(id, "bid_bidpublish", BillStatusEnum.DISBEGIN));
        assertFalse(BidStepInteractiveHelper.checkStepComplete(id, BidPublish));
        DynamicObject pub = bills("bid_bidpublish", id)[0];
        // E still counts as unstarted.
        pub.set("billstatus", "E");
        save(pub);
        // A void (X) bill of the same project, which the rollback must leave in place.
        saved("bid_bidpublish", "bidproject", p, "billstatus", "X");
        // The rollback deletes the E bill, keeps the X bill and returns currentstep to the project
        // step.
        assertTrue(svc.deleteNextStepUnStarted(p, BidProject));
        assertEquals(1, bills("bid_bidpublish", p.getPkValue()).length);
        assertEquals(",BidProject,", currentStep(p));

        svc.generatorNextStepBill(id);
        // A C bill has started, so the rollback refuses and deletes nothing: X + the new A bill +
        // C = 3 bills.
        saved("bid_bidpublish", "bidproject", p, "billstatus", "C");
        assertFalse(svc.deleteNextStepUnStarted(p, BidProject));
        assertEquals(3, bills("bid_bidpublish", p.getPkValue()).length);
        assertTrue(BidStepInteractiveHelper.checkStepComplete(id, BidPublish));
        // The project has no opening step and no opening bill, yet BidOpen counts as complete.
        assertTrue(BidStepInteractiveHelper.checkStepComplete(id, BidOpen));

        // the default checks of a step other than publish: only a bill past A, Q, E fails them
        BidAnswerQuestionServiceImpl aq = new BidAnswerQuestionServiceImpl();
        DynamicObject q = saved("bid_answerquestion", "bidproject", p, "billstatus", "A");
        for (String s : new String[] {"A", "Q", "E", "C"}) {
            q.set("billstatus", s);
            save(q);
            // The answer-question service's own check and the project service's form-named check
            // agree: true for A, Q and E, false for C.
            assertEquals(!"C".equals(s), aq.checkUnStarted(id), s);
            assertEquals(!"C".equals(s), svc.checkUnStarted(id, "bid_answerquestion"), s);
        }
    }
}

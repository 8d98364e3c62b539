package kd.scm.bid.business.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.BidTestData;
import kd.scm.bid.common.enums.BidStepEnum;

class BidStepInteractiveHelperTest {

    @BeforeEach
    void reset() {
        BidTestData.reset();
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
}

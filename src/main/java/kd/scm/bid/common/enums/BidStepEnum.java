package kd.scm.bid.common.enums;

/**
 * 招标流程步骤. name().toLowerCase() is the bid_project boolean field that switches the step on.
 */
public enum BidStepEnum {

	BidProject("project"),
	Clarificaiton("clarification"),
	SupplierInvitation("supplierinvitation"),
	BidDocument("biddocument"),
	BidPublish("bidpublish"),
	BidAnswerQuestion("answerquestion"),
	BidOpen("bidopen"),
	BidEvaluation("bidevaluation"),
	BidBustalk("bustalk"),
	BidDecision("decision"),
	/**
	 * BidBottomMake is in no group of getAllSteps, so its getIndex is 0.
	 */
	BidBottomMake("bottommake");

	private final String alias;

	BidStepEnum(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * 1-based number of the step's group in {@link #getAllSteps()}; 0 for a step in no group.
	 */
	public int getIndex() {
		// Scans every group on each call. BidDocument returns 2, BidPublish 3, BidDecision 8.
		BidStepEnum[][] allSteps = getAllSteps();
		for (int i = 0; i < allSteps.length; i++) {
			for (BidStepEnum step : allSteps[i]) {
				if (step == this) {
					return i + 1;
				}
			}
		}
		return 0;
	}

	/**
	 * The process in order; the steps of one group run side by side.
	 */
	public static BidStepEnum[][] getAllSteps() {
		// Returns a new array on each call, so changing it affects only the caller.
		return new BidStepEnum[][] {
				{ BidProject },
				{ Clarificaiton, SupplierInvitation, BidDocument },
				{ BidPublish },
				{ BidAnswerQuestion },
				{ BidOpen },
				{ BidEvaluation },
				{ BidBustalk },
				{ BidDecision } };
	}
}

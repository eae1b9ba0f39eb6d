package com.torleno.druginteractionsnative.activity;

/**
 * Central class used to declare the various constants used in the Drugs and Interactions app.
 * The keys used for passing information across the app are also listed here.
 */
public class DrugIntConstants {
    /**
     * Prevent instantiation.
     */
    private DrugIntConstants() {}

    /**
     * Content uri of the Drug Info content provider
     */
    static final String DRUG_INFO_FREE_CONTENT_URI = "content://com.torleno.druginfonative.customer.DrugInfoCustProvider";

    /**
     * The name of the Drug Info package
     */
    static final String DRUG_INFO_FREE_PACKAGE_NAME = "com.torleno.druginfonative.customer";

    /**
     * Content uri of the IV Compatibility content provider
     */
    static final String IVCOMPATIBILITY_CONTENT_URI = "content://com.torleno.ivcompatibilitynative.db.IVCompatibilityProvider";

    /**
     * The name of the IV Compatibility package
     */
    static final String IV_COMPATIBILITY_PACKAGE_NAME = "com.merative.compatibility";


    /**
     * Id column
     */
    static final int ID = 1;

    /**
     * Name column
     */
    static final int NAME = 2;

    /**
     * The keys used for passing and retrieving information across the app
     */

    /**
     * Key to retrieve the multiple agent id
     */
    static final String KEY_MULTIPLE_AGENT_ID = "MultipleAgentId";

    /**
     * Key to retrieve the (agent) Drug Id
     */
    static final String KEY_AGENT_ID = "AgentId";

    /**
     * Key to retrieve whether single IV compatibility is available
     */
    static final String KEY_IS_IV_SINGLE_COMPATIBILITY_AVAILABLE = "isIVCompatibilitySingleAvailable";

    /**
     * Key to retrieve whether multiple IV compatibility is available
     */
    static final String KEY_IS_IV_MULTIPLE_COMPATIBILITY_AVAILABLE = "isIVCompatibilityMultipleAvailable";

    /**
     * Key to retrieve the IV Drug Id for Multiple IV case
     */
    static final String KEY_IV_MULTIPLE_IV_DRUG_ID = "ivCompatibilityIvDrugId";

    /**
     * Key to retrieve the IV Drug Name for Multiple IV case
     */
    static final String KEY_IV_MULTIPLE_IV_DRUG_NAME = "ivCompatibilityIvDrugName";

    /**
     * Key to retrieve the IV Drug Generic Name for Multiple IV case
     */
    static final String KEY_IV_MULTIPLE_IV_DRUG_GENERIC_NAME = "ivCompatibilityIvDrugGenericName";

    /**
     * Key to retrieve the IV Id for Multiple IV case
     */
    static final String KEY_IV_MULTIPLE_IV_ID = "ivCompatibilityIvId";

    /**
     * Key to retrieve the IV Value Id for Multiple IV case
     */
    static final String KEY_IV_MULTIPLE_IV_VALUE_ID = "ivCompatibilityValueId";

    /**
     * Key to retrieve the IV Name for Multiple IV case
     */
    static final String KEY_IV_MULTIPLE_IV_NAME = "ivCompatibilityName";

    /**
     * Key to retrieve the IV Agent Id for Multiple IV case
     */
    static final String KEY_IV_MULTIPLE_IV_AGENT_ID = "ivCompatibilityAgentId";

    /**
     * Key to retrieve whether drug info is available
     */
    static final String KEY_IS_DRUG_INFO_AVAILABLE = "isDrugInfoAvailable";

    /**
     * Key to retrieve the IV Id
     */
    static final String KEY_IV_ID = "IvId";

    /**
     * Key to retrieve the Drug Id
     */
    static final String KEY_DRUG_ID = "DrugId";

    /**
     * Key to retrieve the Drug Generic Name
     */
    static final String KEY_DRUG_GENERIC_NAME = "DrugGenericName";

    /**
     * Key to retrieve the Drug Name
     */
    static final String KEY_DRUG_NAME = "DrugName";

    /**
     * Key to retrieve the DrugSummaryInfoList
     */
    static final String KEY_DRUG_SUMMARY_INFO_LIST = "DrugSummaryInfoList";

    /**
     * Key to retrieve the SelectedDrugList
     */
    static final String KEY_INT_SELECTED_DRUG_LIST = "SelectedDrugList";

    /**
     * Key to retrieve the ValueId
     */
    static final String KEY_VALUE_ID = "ValueId";

    /**
     * Key to retrieve the IVDrugName
     */
    static final String KEY_IV_DRUG_NAME = "IVDrugName";

    /**
     * Key to retrieve the ivCompatibilityMultipleSingleList {Single IV Compatibility case in Multiple View}
     */
    static final String KEY_IS_IV_MULTIPLE_SINGLE_COMPATIBILITY_LIST = "ivCompatibilityMultipleSingleList";

    /**
     * Key to retrieve the package name of the app to launch
     */
    static final String KEY_APP_TO_START = "appToStart";

}

package com.fenrelia.ermsmessenger.utility;

import android.os.Build;

/**
 * Shared constants only; nothing here is instantiated or changed at run time. Every String key is
 * a storage or extra name. Changing its text makes values already saved under the old text
 * unreachable.
 */
public class Common {

    // GENERAL COMMON PARAMETERS:

    // Preferences file:
    public static final String PREFERENCES_FILE_NAME = "com.fenrelia.ermsmobile.pref";


    // Build SDK version:
    public static final int SDK_VERSION_CURRENT = Build.VERSION.SDK_INT;
    /**
     * These thresholds are compared with SDK_VERSION_CURRENT, which is read once from
     * Build.VERSION.SDK_INT when the class loads. A check such as SDK_VERSION_CURRENT >=
     * SDK_VERSION_21 is true on API 21 and on every later level.
     */
    public static final int SDK_VERSION_16 = 16;
    public static final int SDK_VERSION_21 = 21;
    public static final int SDK_VERSION_24 = 24;


    // MOBILE REST API URL:
    public static final String MOBILE_API_URL = "https://www.notifyhub.example/webservices/mobile/api/";

    // *****IMAGE FILE PATH*****:
    public static final String PROPERTY_IMAGE_URL = "com.fenrelia.ermsmessenger.image_url"; //image url string
    public static final String PROPERTY_SHORT_SERVICE_NAME = "com.fenrelia.ermsmessenger.short_service_name"; //short service name
    /**
     * The image address is IMAGE_URL_STRING_BEGIN + file id + IMAGE_URL_STRING_END. With id "a1"
     * the query reads guidname=a1.png&w=80&h=80&type=i. The id is placed in the text exactly as
     * given, so it should not end in an extension or hold characters that need URL encoding.
     */
    public static final String IMAGE_URL_STRING_BEGIN = "https://www.notifyhub.example/fsm_getfile.cfm?guidname=";
    /**
     * The leading ".png" attaches to the id itself, and the "&" after it starts the next
     * parameters. Removing either character changes the request that is built.
     */
    public static final String IMAGE_URL_STRING_END = ".png&w=80&h=80&type=i";

    // *****AUDIO FILE PATH*****:
    public static final String AUDIO_START_URL = "https://www.notifyhub.example/audio/streamfile.cfm?guid=";
    /**
     * Same shape as the image address: AUDIO_START_URL + id + AUDIO_END_URL, for example
     * guid=a1&type=mp3. The leading "&" is the only thing separating the id from the type
     * parameter.
     */
    public static final String AUDIO_END_URL = "&type=mp3";


    // *****REQUEST TAGS*****


    public static final int KEY_JSON_CANCEL_REQUEST_TAG = 14;


    // GENERAL COMMON IDENTIFIERS:

    // Intent Keys:
    public static final String KEY_INTENT = "com.fenrelia.ermsmessenger.basic_intent";
    /**
     * This key uses the prefix com.ermsmessenger instead of com.fenrelia.ermsmessenger. Lookups
     * match the exact text, so keep it as it stands or values stored under it are lost.
     */
    public static final String ACTIVITY_VERIFIED = "com.ermsmessenger.activity_verified"; //activity verification flag

    // User authentication props:
    public static final String KEY_USER_ID = "com.fenrelia.ermsmobile.id_key";
    /**
     * These identity keys use the ermsmobile prefix, like the preferences file name, while most
     * later keys use ermsmessenger. Values are found by exact string, so unifying the prefixes
     * also means moving any stored data.
     */
    public static final String KEY_USER_PWD = "com.fenrelia.ermsmobile.password_key";
    public static final String KEY_USER_ORG = "com.fenrelia.ermsmobile.organization_key";
    public static final String KEY_USER_ID_ALIAS = "com.fenrelia.ermsmobile.user_id_alias";
    public static final String KEY_USER_AUTHENTICATED = "com.fenrelia.ermsmobile.user_authenticated";
    /**
     * Forced logout and normal logout are separate keys, so both flags can be set at the same
     * time.
     */
    public static final String KEY_USER_FORCED_LOGOUT = "com.fenrelia.ermsmobile.user_was_forced_out";
    public static final String KEY_USER_LOGGED_OUT = "com.fenrelia.ermsmobile.user_logged_out";
        // Preference keys used to store the app token and user info from server:
    public static final String KEY_APP_TOKEN_FROM_SERVER = "com.fenrelia.ermsmobile.token_from_server";
    /**
     * Server-issued token and password use keys distinct from the user-entered credentials above,
     * so storing one never overwrites the other.
     */
    public static final String KEY_APP_PASSWORD_FROM_SERVER = "com.fenrelia.ermsmobile.app_password_from_server";

     // Other Identifiers:
    public static final String KEY_GENERATE_MENU_SELECTION = "com.fenrelia.ermsmessenger.menu_selection"; // :Key - Used when a user triggers a menu selection
    /**
     * From here on, two constants with the same text would read and write the same slot. Every new
     * string must therefore be unique within this class.
     */
    public static final String KEY_MULTI_PART_SMS = "com.fenrelia.ermsmessenger.multi_part_sms"; //Key - used when we exceed 1 sms via HTTP Get
    public static final String KEY_DEFAULT_ERROR = "com.fenrelia.ermsmessenger.default_error"; //JSON default error with key -> message
    public static final String KEY_TEMPLATE_UPLOAD_STARTED = "com.fenrelia.ermsmessenger.template_send_started"; //Template send started
    public static final String KEY_TEMPLATE_UPLOAD_FAILED = "com.fenrelia.ermsmessenger.template_send_failed"; //Template send failed
    public static final String KEY_TEMPLATE_SEND_COMPLETED = "com.fenrelia.ermsmessenger.template_send_completed"; //Template send successful
    public static final String KEY_TRIGGER_NAME_HOME = "com.fenrelia.ermsmessenger.who_triggered_home_activity"; //who triggered the HomeActivity.class - used with switch
    public static final String KEY_TRIGGER_NAME_LOG_IN = "com.fenrelia.ermsmessenger.login_triggered_home_activity"; //who triggered the HomeActivity.class value = login
    public static final String KEY_TRIGGER_NAME_UPLOAD = "com.fenrelia.ermsmessenger.other_triggered_upload"; //who triggered the HomeActivity.class value = upload
    public static final String KEY_TRIGGER_NAME_TEMPLATE_LIST = "com.fenrelia.ermsmessenger.template_list_triggered_upload"; //who triggered the HomeActivity.class value = template_list
    public static final String KEY_TRIGGER_NAME_OTHER = "com.fenrelia.ermsmessenger.other_triggered_home_activity"; //who triggered the HomeActivity.class value = other
    public static final String KEY_WHO_IS_THE_TRIGGER = "com.fenrelia.ermsmessenger.who_is_the_trigger"; //who triggered the current action
    public static final String KEY_AUDIO_FILE_DOWNLOAD_STATUS = "com.fenrelia.ermsmessenger.audio_file_downloaded";
    public static final String KEY_HTML_MESSAGE_ORIGINAL = "com.fenrelia.ermsmessenger.original.html_message";
    public static final String KEY_HTML_MESSAGE_MODIFIED = "com.fenrelia.ermsmessenger.modified.html_message";
    public static final String KEY_HTML_MESSAGE_SINGLE = "com.fenrelia.ermsmessenger.html_message_single";
    public static final String KEY_LANGUAGE_NAME = "com.fenrelia.ermsmessenger.language_name"; //Modified language name returned from API
    public static final String KEY_LANGUAGE_CODE = "com.fenrelia.ermsmessenger.language_code"; //Language code
    public static final String KEY_LANGUAGE_NAME_SINGLE = "com.fenrelia.ermsmessenger.language_name_single"; //Modified language name returned from API
    public static final String KEY_DEVICE_MESSAGE_STRING = "com.fenrelia.ermsmessenger.device_message"; //device message
    public static final String KEY_DEVICE_NAME = "com.fenrelia.ermsmessenger.device_name"; //Original device name returned from API
    public static final String KEY_DEVICE_NAME_SINGLE = "com.fenrelia.ermsmessenger.device_name_single"; //Device name returned from API
    public static final String KEY_DEVICE_NAME_ORIGINAL_SINGLE = "com.fenrelia.ermsmessenger.device_name_original_single"; //Original Device name returned from API
    public static final String KEY_DEVICE_NAME_ORIGINAL_COMPLETE = "com.fenrelia.ermsmessenger.device_name_original_complete"; //Original complete message
    public static final String KEY_EMPTY_MESSAGES_MAP = "com.fenrelia.ermsmessenger.empty_messages_dictionary"; //Empty data information for APIs with language
    /**
     * The four deviceID#language keys carry different strings despite sharing a description. They
     * are independent slots, and writing one leaves the others untouched.
     */
    public static final String KEY_DEVICE_ID_LANGUAGE_CONCAT = "com.fenrelia.ermsmessenger.device_id_concatenated"; //deviceID#language key
    public static final String KEY_DEVICE_ID_LANGUAGE_CONCAT_SINGLE = "com.fenrelia.ermsmessenger.language_concat_single"; //deviceID#language key
    public static final String KEY_DEVICE_ID_LANGUAGE_SINGLE = "com.fenrelia.ermsmessenger.device_language_id_single"; //deviceID#language key
    public static final String KEY_DEVICE_ID_LANGUAGE = "com.fenrelia.ermsmessenger.device_id_language"; //deviceID#language key
    public static final String KEY_SYSTEM_INFO_JSON = "com.fenrelia.ermsmessenger.system_info_json"; //System Information data used to alert user if information has been changed on server
    public static final String KEY_TEMPLATE_LANGUAGE_COUNT = "com.fenrelia.ermsmessenger.number_of_template_languages"; //Number of languages in the campaign
    public static final String KEY_ORG_INFO_LANGUAGE_COUNT = "com.fenrelia.ermsmessenger.org_info_language_count"; //Number of languages in the organization info
    public static final String KEY_MEDIA_TYPES_ACKNOWLEDGEMENT_ARRAY_LIST = "com.fenrelia.ermsmessenger.acknowledgement_list"; //Array list of all possible acknowledgements
    public static final String KEY_MEDIA_TYPES_ACKNOWLEDGEMENT_ALLOWED = "com.fenrelia.ermsmessenger.can_have_acknowledgement"; //Whether acknowledgement is allowed or not
    public static final String KEY_ACKNOWLEDGEMENT_RECYCLER_VIEW_ARRAY_LIST = "com.fenrelia.ermsmessenger.acknowledgement_response_actions"; //SMS, Audio, External Responses for Device Message based on acknowledgement
    public static final String KEY_ACKNOWLEDGEMENT_QUESTION = "com.fenrelia.ermsmessenger.acknowledge_question"; //Acknowledgement question to ask users
    public static final String KEY_ACKNOWLEDGEMENT_QUESTION_SINGLE = "com.fenrelia.ermsmessenger.acknowledge_question_single"; //Acknowledgement question to ask users
    public static final String KEY_ACKNOWLEDGEMENTS_ENABLED = "com.fenrelia.ermsmessenger.acknowledgements_enabled"; //Global variable confirming whether own ACKs are enabled
    public static final String KEY_ACKNOWLEDGEMENTS_ENABLED_AT_LAUNCH = "com.fenrelia.ermsmessenger.acknowledgements_enabled_at_launch"; //Global variable confirming whether own ACKs were enabled at launch
    public static final String KEY_ACKNOWLEDGEMENTS_ENABLED_AFTER_LAUNCH = "com.fenrelia.ermsmessenger.acknowledgements_enabled_after_launch"; //Global variable confirming whether own ACKs were enabled after launch
    public static final String KEY_AUDIO_TOGGLE_ON = "com.fenrelia.ermsmessenger.audio_toggle_on"; //Whether audio toggle is on or not
    public static final String KEY_CAN_SEND_MESSAGE = "com.fenrelia.ermsmessenger.can_send_message"; //determine if it's ok for user to send message based on char limit and char count
    public static final String KEY_AUDIO_FILE_OVERWRITTEN_FOR_SELECTED_LANGUAGE = "com.fenrelia.ermsmessenger.audio_file_overwritten"; //whether the audio file was overwritten for the selected language
    public static final String KEY_MEDIA_TYPES_ARRAY_LIST = "com.fenrelia.ermsmessenger.media_types_array_list"; //Media Types array list (uneditable)
    public static final String KEY_MEDIA_TYPES_CHARACTER_LIMIT_ARRAY_LIST = "com.fenrelia.ermsmessenger.media_types_character_limit"; //Media Types array list character limit (uneditable)
    public static final String KEY_MEDIA_AUDIO_FILE_ID_ARRAY_LIST = "com.fenrelia.ermsmessenger.media_audio_file_id"; //array list of audio file ids for each media audio enabled for every device
    /**
     * This is a different string from KEY_MEDIA_AUDIO_FILE_ID_ARRAY_LIST. The copy and the working
     * list can be stored side by side without one replacing the other.
     */
    public static final String KEY_MEDIA_AUDIO_FILE_ID_ARRAY_LIST_COPY = "com.fenrelia.ermsmessenger.media_audio_file_id_copy"; //copy of media_audio_file_id list (case there's a phone call triggered)
    public static final String KEY_AUDIO_TOGGLE_ON_STATE_LIST = "com.fenrelia.ermsmessenger.audio_toggle_on_list"; //List of media audio toggle states
    public static final String KEY_DEVICE_CHAR_LENGTH_LIST = "com.fenrelia.ermsmessenger.device_character_length_list"; //list of device array lists with number of char in each device
    public static final String KEY_DEVICE_CHARACTER_OVER_LIMIT = "com.fenrelia.ermsmessenger.device_character_over_limit"; //list of device array lists containing id of device that exceeds device media limit character
    public static final String KEY_DEVICE_DETAILS = "com.fenrelia.ermsmessenger.device_details"; //device selected. specifically used for DeviceDetailsActivity.class
    public static final String KEY_DEVICE_DETAILS_EDIT_TEXT_CONTENT_UPDATED_PERMANENTLY = "com.fenrelia.ermsmessenger.edit_text_updated_permanently"; //key carrying device details updated content (presisted to original)
    public static final String KEY_DEVICE_DETAILS_EDIT_TEXT_CONTENT_UPDATED = "com.fenrelia.ermsmessenger.edit_text_updated"; //key carrying device details updated content
    public static final String KEY_DEVICE_DETAILS_USER_TOGGLED_CONTENT = "com.fenrelia.ermsmessenger.edit_text_toggled_content"; //key carrying device details toggled content (for fallback)
    public static final String KEY_DEVICE_LIST_SCREEN_HEADER = "com.fenrelia.ermsmessenger.device_details_header"; //header for device list screen
    public static final String KEY_HOTLINE_GROUP_STATUS = "com.fenrelia.ermsmessenger.hotline_group_on_or_off"; //hotline Group intro status
    public static final String KEY_HOTLINE_GLOBAL_INTRO_STATUS = "com.fenrelia.ermsmessenger.hotline_global_on_or_off"; //hotline global intro status
    public static final String KEY_CONTACT_INFO_STATUS = "com.fenrelia.ermsmessenger.contact_info_on_or_off"; //hotline group/global Contact status
    public static final String KEY_HTML_HOTLINE_STATUS_MESSAGE = "com.fenrelia.ermsmessenger.hotline_message"; //hotline group/global string data
    public static final String KEY_CALL_TRANSFER_ENABLED = "com.fenrelia.ermsmessenger.transfer_number"; //call transfer
    public static final String KEY_FORCE_LANGUAGE_ENABLED = "com.fenrelia.ermsmessenger.force_language"; //force language from server to sync with auto language
    public static final String KEY_CAMPAIGN_CANCEL = "com.fenrelia.ermsmessenger.campaign_cancel_value"; //key used to store Share It or Undo Recall value
    public static final String KEY_CAMPAIGN_CANCEL_JSON = "com.fenrelia.ermsmessenger.acknowledge_campaign_cancel_json"; //key for Share It or Undo Recall json array
    public static final String KEY_CAMPAIGN_CANCEL_COMPLETED = "com.fenrelia.ermsmessenger.campaign_cancel_started"; //key for Share It or Undo Recall JSON begunn
    public static final String KEY_CAMPAIGN_OPTIONS_JSON = "com.fenrelia.ermsmessenger.acknowledge_campaign_options_json"; //key for campaign options JSON
    public static final String KEY_CAMPAIGN_ID = "com.fenrelia.ermsmessenger.campaign_id"; //key for campaign id JSON
    public static final String KEY_TEMPLATE_DETAILS_JSON = "com.fenrelia.ermsmessenger.acknowledge_template_details_json"; //key for template details JSON
    public static final String KEY_DEVICE_ORDER_DETAILS_JSON = "com.fenrelia.ermsmessenger.acknowledge_device_order_details_json"; //key for Device Order JSON
    public static final String KEY_DEVICE_ORDER_STATUS = "com.fenrelia.ermsmessenger.device_order_on_or_off"; //key for Device Order status
    public static final String KEY_TEMPLATE_ID_IS_VALID = "com.fenrelia.ermsmessenger.template_id_valid"; //key to check for template id validation
    public static final String KEY_TEMPLATE_ID = "com.fenrelia.ermsmessenger.template_id"; //key to check for template id
    public static final String KEY_TEMPLATE_NAME = "com.fenrelia.ermsmessenger.template_name"; //key representing template name
    public static final String KEY_TEMPLATE_DESCRIPTION = "com.fenrelia.ermsmessenger.template_description"; //key representing template description
    public static final String KEY_CONFERENCE_ENABLED = "com.fenrelia.ermsmessenger.conference"; //Whether we should enable conferencing for this campaign
    public static final String KEY_ALL_DEVICES_MESSAGE_MODIFIED = "com.fenrelia.ermsmessenger.all_device_message_was_modified"; //Whether we should enable modifications from selected devices universally
    public static final String KEY_RECIPIENT_LAST_NAME = "com.fenrelia.ermsmessenger.recipient_last_name"; //Specifically used to get the user's last name in HomeActivity.class (Contact Info)
    public static final String KEY_RECIPIENT_USER_ID = "com.fenrelia.ermsmessenger.recipient_user_id"; //Specifically used to get the user's user id in HomeActivity.class (Contact Info)
    public static final String KEY_RECIPIENT_USER_NAME = "com.fenrelia.ermsmessenger.recipient_user_name"; //Specifically used to get the user's user name in HomeActivity.class (Contact Info)
    public static final String KEY_RECIPIENT_COMPANY_NAME = "com.fenrelia.ermsmessenger.recipient_company_name"; //Specifically used to get the recipient company name in HomeActivity.class (Contact Info)
    public static final String KEY_RECIPIENT_GROUP_NAME = "com.fenrelia.ermsmessenger.recipient_group_name"; //Specifically used to get the recipient group name in HomeActivity.class (Contact Info)
    public static final String KEY_INDIVIDUAL_DEVICES_MESSAGE_MODIFIED = "com.fenrelia.ermsmessenger.device_message_was_modified"; //Whether we should enable modifications from selected individual devices
    public static final String KEY_DEVICE_CONTENT_MODIFIED_MAP = "com.fenrelia.ermsmessenger.device_content_edited_map"; //Map of device content edits
    public static final String KEY_DEVICE_CONTENT_EDITED_CONFIRMATION_REQUESTED = "com.fenrelia.ermsmessenger.device_content_edited_requested"; //key tracking whether a content edit confirmation was requested
    public static final String KEY_DEVICE_CONTENT_EDITED_CONFIRMATION_TOGGLE_STATE = "com.fenrelia.ermsmessenger.device_content_edited_confirmed"; //key tracking whether content changes were confirmed
    public static final String KEY_DEVICE_CONTENT_EDITED_CONFIRMATION_SENDER_NAME = "com.fenrelia.ermsmessenger.device_content_edited_sender_name"; //key tracking who's trying to edit device content
    public static final String KEY_SHOULD_SHOW_RESPONSE_MODIFIED_ALERT_MAP = "com.fenrelia.ermsmessenger.device_content_edited_toggle_state"; //key toggling whether we should show an alert for each device individually
    public static final String KEY_ACKNOWLEDGEMENT_MODIFIED = "com.fenrelia.ermsmessenger.acknowledge_modified"; //Whether an acknowledgement was modified or not
    public static final String KEY_ACKNOWLEDGEMENT_MODIFIED_BUT_DISABLED = "com.fenrelia.ermsmessenger.acknowledge_modified_disabled"; //Whether an acknowledgement was modified at least once but response is now disabled
    /**
     * This has no access modifier, so it is package-private. Like every other unmarked constant
     * here, only classes in com.fenrelia.ermsmessenger.utility can refer to it; code elsewhere
     * needs it made public first.
     */
    static final String KEY_EMPTY_ACKNOWLEDGEMENT_QUESTION_TRIGGERED = "com.fenrelia.ermsmessenger.empty_acknowledgement_question_triggered"; //Whether an acknowledgement response was added with no question
    static final String KEY_EMPTY_ACKNOWLEDGEMENT_QUESTION_GO_BACK_TRIGGERED = "com.fenrelia.ermsmessenger.empty_acknowledgement_question_go_back_triggered"; //Whether an acknowledgement response was added with no question and user chose to go back
    public static final String KEY_ACKNOWLEDGEMENT_TEMPORARILY_DISABLED = "com.fenrelia.ermsmessenger.acknowledge_temporarily_disabled"; //Best used for Fallback to allow users to toggle just in case they change their mind
    public static final String KEY_ACKNOWLEDGEMENT_RESPONSE_NUMBER = "com.fenrelia.ermsmessenger.acknowledge_response_number"; //Acknowledgement response Number
    public static final String KEY_ACKNOWLEDGEMENT_RESPONSE_TEXT = "com.fenrelia.ermsmessenger.acknowledge_response_text"; //Acknowledgement response Text
    public static final String KEY_ACKNOWLEDGEMENT_RESPONSE_TEXT_ORIGINAL = "com.fenrelia.ermsmessenger.acknowledge_response_text_original"; //Acknowledgement response Text Original
    public static final String KEY_ACKNOWLEDGEMENT_RESPONSE_AFFIRMATIVE = "com.fenrelia.ermsmessenger.acknowledge_response_affirmative"; //Acknowledgement response Affirmative
    public static final String KEY_DEVICE_TYPE_ACKNOWLEDGEMENT_AFFIRM_JSON_OBJECT = "com.fenrelia.ermsmessenger.acknowledge_affirm_json_object"; //Affirmative acknowledgement JSON Object
    public static final String KEY_DEVICE_TYPE_ACKNOWLEDGEMENT_NUMBER_JSON_OBJECT = "com.fenrelia.ermsmessenger.acknowledge_number_json_object"; //Number acknowledgement JSON Object
    public static final String KEY_DEVICE_TYPE_ACKNOWLEDGEMENT_QUESTION_JSON_ARRAY = "com.fenrelia.ermsmessenger.acknowledge_question_json_array"; //Question acknowledgement JSON Object
    public static final String KEY_DEVICE_TYPE_ACKNOWLEDGEMENT_TEXT_JSON_OBJECT = "com.fenrelia.ermsmessenger.acknowledge_text_json_object"; //Text acknowledgement JSON Object
    /**
     * Int sender codes in use are -1, and 0 through 19 except 14, which
     * KEY_JSON_CANCEL_REQUEST_TAG holds. They are not declared in numeric order. A new code needs
     * a value outside that set: two equal constants as case labels in one switch do not compile,
     * and in plain comparisons they cannot be told apart.
     */
    public static final int KEY_SENDER_IS_DEVICE_CONTENT_ADDED = 19;
    public static final int KEY_SENDER_IS_DEVICE_CONTENT_EDITED = 18;
    public static final String KEY_EMPTY_ACKNOWLEDGEMENT_RESPONSE_WITH_GO_BACK_OPTION_TRIGGERED = "com.fenrelia.ermsmessenger.empty_response_with_go_back_option_triggered"; //If user clicks on go back after a response meant to add acknowledgement response empty
    /**
     * The comments on 15, 16 and 17 describe flows, but only the int values distinguish them, so
     * their numbers must not be swapped.
     */
    public static final int KEY_SENDER_IS_EMPTY_ACKNOWLEDGEMENT_RESPONSE_WITH_GO_BACK_OPTION = 15; //This key is encountered when user chooses to go back after a response meant to add acknowledgement response empty
    public static final int KEY_SENDER_IS_UNSUPPORTED_TEMPLATE_WITH_INTENT = 16; //This key is encountered when user sends an unsupported template key
    public static final int KEY_SENDER_IS_UNSUPPORTED_TEMPLATE = 17; //This key is encountered when user sends an unsupported template key
    public static final int KEY_SENDER_IS_CANCEL_CAMPAIGN_OPTION = 5; //This key is encountered for the cancel campaign option
    static final String KEY_EMPTY_ACKNOWLEDGEMENT_RESPONSE_WITH_SEND_OPTION_TRIGGERED = "com.fenrelia.ermsmessenger.empty_response_with_send_option_triggered"; //If user clicks on send after a response question empty
    static final String KEY_ERROR_MESSAGE_TRIGGERED_CAN_RETRY = "com.fenrelia.ermsmessenger.error_message_triggered"; //If an error message was shown that allows a retry
    public static final String KEY_VOLLEY_ERROR_ALERT_DIALOG_STATUS = "com.fenrelia.ermsmessenger.volley_error_dialog"; //Volley error alert dialog status
    static final int KEY_SENDER_IS_EMPTY_ACKNOWLEDGEMENT_WITH_SEND_OPTION = 9; //This key is encountered when user chooses to send an acknowledgement empty
    static final int KEY_SENDER_IS_EMPTY_ACKNOWLEDGE_QUESTION = 11; //This key is encountered when user chooses to send or go back after a question modified empty
    static final int KEY_SENDER_IS_EMPTY_ACKNOWLEDGE_QUESTION_MODIFIED = 12; //This key is encountered when user chooses to go back or send after a question modified empty
    static final int KEY_SENDER_IS_GO_TO_HOME_SCREEN = 1; //key = MainActivity.class
    public static final int KEY_SENDER_IS_UPLOAD_SUCCESSFUL = 4; //key = DeviceListActivity.class
    public static final int KEY_SENDER_IS_UPLOAD_SUCCESSFUL_WITH_INTENT = 6; //key = DeviceListActivity.class
    static final int KEY_SENDER_IS_ORIGINAL_ACKNOWLEDGE_QUESTION_MODIFIED_GO_BACK = 13; //key = DeviceListActivity.class | Editing a modified msg and coming back to 1st activity
    public static final int KEY_SENDER_IS_MESSAGE_SIZE_EXCEEDED = 10; //key = DeviceListActivity.class | user sent a message that exceeds validation message allowed
    public static final int KEY_SENDER_IS_REVIEW_3_OPTIONS = 3; //key = ReviewActivity.class
    public static final int KEY_SENDER_IS_VALIDATION_FAILED = 7; //This is the message ID for validation failure
    /**
     * Despite the KEY_SENDER_IS prefix, this is a String key and not an int code. It cannot appear
     * as a case label next to the int sender codes.
     */
    public static final String KEY_SENDER_IS_SMS_MESSAGE_WITH_AN_INTEGER_VALUE = "com.fenrelia.ermsmessenger.sender_is_sms"; //key = ReviewActivity.class (stage 2 confirmation)
    public static final int KEY_SENDER_IS_UPLOAD_FROM_DELIVERY_SETTINGS = 8; //key = TemplateDetailsActivity.class -> Upload from delivery settings
    public static final int KEY_SENDER_DEFAULT_ALL_PURPOSE = 2; //key = any_activity
    public static final int KEY_SENDER_IS_LOG_OUT = 0; //key = login_activity
    /**
     * -1 lies outside the 0..19 range of real codes. A fallback read with this value therefore
     * never matches any sender.
     */
    public static final int KEY_SENDER_IS_DEFAULT = -1; //Default key
    public static final String KEY_NEW_DEVICE_DETAILS_VIEW = "com.fenrelia.ermsmessenger.new_view_launched"; //new device details view launched
    public static final String KEY_RECIPIENTS_COUNT = "com.fenrelia.ermsmessenger.number_of_recipients"; //count value for # of recipients
    public static final String KEY_RECIPIENT_SUBTRACTION_STATE = "com.fenrelia.ermsmessenger.recipient_subtraction_state"; //recipient subtraction state
    public static final String KEY_UNSUPPORTED_TEMPLATE_BLOCKED = "com.fenrelia.ermsmessenger.unsupported_template"; //If a user wants to send an unsupported template
    public static final String KEY_SELECTED_DEVICE_ROW = "com.fenrelia.ermsmessenger.selected_device_current_row"; //key in charge of tracking current user selected row when more than one device exist
    public static final String KEY_ACTUAL_POSITION_IN_DEVICE_LIST_VIEW = "com.fenrelia.ermsmessenger.device_name_position_in_list"; //Device Name position in device list view
    public static final String KEY_SELECTED_POSITION_FOR_DEVICE= "com.fenrelia.ermsmessenger.device_name_position_in_array"; //Array List Position of selected device
    public static final String KEY_SELECTED_TEMPLATE_ROW = "com.fenrelia.ermsmessenger.selected_template_current_row"; //key in charge of tracking current user selected row when more than one template exist
    public static final String KEY_DEVICE_CHARACTER_MAX_LENGTH_LIST = "com.fenrelia.ermsmessenger.device_max_length_list"; //key carrying the max character length of each device
    public static final String KEY_DEVICE_CHARACTER_OVER_LIMIT_STATE = "com.fenrelia.ermsmessenger.device_character_over_limit_state"; //key to track if one of more device exceeds limit
    public static final String KEY_NO_DEVICE_FOUND = "com.fenrelia.ermsmessenger.no_device"; //shows to user template id used has no device in it
    public static final String KEY_NEW_GLOBAL_MESSAGE = "com.fenrelia.ermsmessenger.new_global_message_found"; //confirms there's a new global message of if the global message is different
    public static final String KEY_HOTLINE_UPDATE_FROM_USER = "com.fenrelia.ermsmessenger.is_update_from_user"; //confirms user updated hotline via option menu
    public static final String KEY_SELECTED_LANGUAGE = "com.fenrelia.ermsmessenger.selected_language"; //selected language
    public static final String KEY_SEND_CAMPAIGN_TRIGGERED = "com.fenrelia.ermsmessenger.send_was_triggered"; //send button triggered


}

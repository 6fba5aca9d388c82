/*
 * Shows one of several non-cancelable alert dialogs, chosen by an integer sender code stored in
 * the fragment's arguments. Callers build the fragment through one of two newInstance factories,
 * which pack the message and button texts into a Bundle. onCreateDialog reads those arguments and
 * sets buttons according to the sender code. Each button routes to one of four click handlers. The
 * handlers act in one of four ways: they start the shared static Intent, write SharedPreferences
 * flags, start a JsonDownloader request, or send a local broadcast with action Common.KEY_INTENT
 * for another component to receive.
 */
package com.fenrelia.ermsmessenger.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.R;
import com.lordenex.JsonDownloader;

public class AlertGenerator extends DialogFragment {

    /**
     * Static, so these are shared by every instance. They are replaced by each call to the first
     * newInstance, and the second newInstance never sets them. A dialog that Android restores in a
     * new process fills them again in onCreateDialog, from its activity and its arguments.
     */
    private static Intent mIntent = null;
    private static SharedPreferences mPreferences = null;

    /**
     * Factory for the button-choice dialogs. It needs the activity so it can open preferences
     * before the fragment is attached. templateId is read back only by the neutral button of the
     * three-option dialog.
     */
    public static AlertGenerator newInstance(int sender, String message, String positiveResponse, String negativeResponse, String neutralResponse, Intent intent, String templateId, Activity activity) {
        mIntent = intent;

        // Opened from the passed activity because the new fragment has no activity of its own yet.
        mPreferences = activity.getSharedPreferences(Common.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        AlertGenerator frag = new AlertGenerator();

        Bundle args = new Bundle();
        args.putInt("title", R.string.app_name);
        args.putInt("sender", sender);
        args.putString("message", message);
        args.putString("positiveResponse", positiveResponse);
        args.putString("negativeResponse", negativeResponse);
        args.putString("neutralResponse", neutralResponse);
        args.putString("theId", templateId);
        // The intent also goes into the arguments, so onCreateDialog can restore mIntent from them
        // when the static field is null.
        args.putParcelable("intent", intent);

        frag.setArguments(args);

        // Back presses and outside taps do not close the dialog; only its buttons dismiss it.
        frag.setCancelable(false);

        return frag;
    }

    /**
     * Factory for the device-content edited or added dialogs. It sets no positive or neutral text
     * and no intent. It leaves mIntent and mPreferences as an earlier call or onCreateDialog left
     * them.
     */
    public static AlertGenerator newInstance(int sender, String message, String negativeResponse, boolean isSingleLanguage, boolean isChecked, String languageName) {
        AlertGenerator frag = new AlertGenerator();

        Bundle args = new Bundle();
        args.putInt("title", R.string.app_name);
        args.putInt("sender", sender);
        args.putString("message", message);
        args.putString("negativeResponse", negativeResponse);
        args.putBoolean("checked", isChecked);
        args.putBoolean("single_language", isSingleLanguage);
        args.putString("languageName", languageName);

        frag.setArguments(args);

        frag.setCancelable(false);

        return frag;
    }

    /**
     * Converts the message markup to styled text. API 24 and later pass FROM_HTML_MODE_LEGACY;
     * older versions use the one-argument form, which the deprecation suppression covers.
     */
    @SuppressWarnings("deprecation")
    private Spanned createHtmlString(String html) {
        Spanned htmlStringToShow;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            htmlStringToShow = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else
            htmlStringToShow = Html.fromHtml(html);

        return htmlStringToShow;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keys missing from the arguments read as 0 or null. For example, a dialog from the second
        // factory has null positive and neutral texts.
        int title = getArguments().getInt("title");
        final int sender = getArguments().getInt("sender");
        String message = getArguments().getString("message");
        String negativeString = getArguments().getString("negativeResponse");
        String neutralString = getArguments().getString("neutralResponse");
        final String templateId = getArguments().getString("theId");
        String positiveResponse = getArguments().getString("positiveResponse");
        // Refills the static fields when they are empty, for example after the process was
        // restarted and the factory did not run.
        if (mPreferences == null) mPreferences = getActivity().getSharedPreferences(Common.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (mIntent == null) mIntent = getArguments().getParcelable("intent");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_erms_logo_chevron);
        builder.setTitle(title);
        builder.setMessage(message);

        AlertDialog theDialog;

        // Most negative buttons pass KEY_SENDER_IS_DEFAULT, which onNegativeOptionClick does not
        // match, so those buttons only dismiss the dialog.
        switch(sender) {
            case Common.KEY_SENDER_IS_LOG_OUT:
                builder.setPositiveButton(positiveResponse, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onPositiveOptionClick(Common.KEY_SENDER_IS_LOG_OUT, dialog);
                    }
                })
                        .setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onNegativeOptionClick(Common.KEY_SENDER_IS_LOG_OUT, dialog);
                            }
                        });

                theDialog = builder.create();
                theDialog.show();
                break;

            case Common.KEY_SENDER_IS_REVIEW_3_OPTIONS:
                // Defaults to true when the key was never written. Without a stored false, the
                // dialog shows only the no-devices message and a single negative button.
                boolean noDeviceFound = mPreferences.getBoolean(Common.KEY_NO_DEVICE_FOUND, true);

                if(!noDeviceFound) {
                    builder.setPositiveButton(positiveResponse, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onPositiveOptionClick(Common.KEY_SENDER_IS_REVIEW_3_OPTIONS, dialog);
                        }
                    })
                            .setNeutralButton(neutralString, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    onNeutralOptionClick(Common.KEY_SENDER_IS_REVIEW_3_OPTIONS, dialog, templateId);
                                }
                            })
                            .setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    onNegativeOptionClick(Common.KEY_SENDER_IS_DEFAULT, dialog);
                                }
                            });
                } else {
                    // Overrides the message set before the switch with the resource text.
                    builder.setMessage(R.string.no_devices_found);

                    builder.setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onNegativeOptionClick(Common.KEY_SENDER_IS_DEFAULT, dialog);
                        }
                    });
                }

                theDialog = builder.create();
                theDialog.show();
                break;

            case Common.KEY_SENDER_IS_CANCEL_CAMPAIGN_OPTION:
                builder.setPositiveButton(positiveResponse, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onPositiveOptionClick(Common.KEY_SENDER_IS_CANCEL_CAMPAIGN_OPTION, dialog);
                    }
                })
                        .setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onNegativeOptionClick(Common.KEY_SENDER_IS_DEFAULT, dialog);
                            }
                        });

                theDialog = builder.create();
                theDialog.show();
                break;

            case Common.KEY_SENDER_IS_UPLOAD_SUCCESSFUL_WITH_INTENT:
                builder.setPositiveButton(positiveResponse, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onPositiveOptionClick(Common.KEY_SENDER_IS_UPLOAD_SUCCESSFUL_WITH_INTENT, dialog);
                    }
                })
                        .setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onNegativeOptionClick(Common.KEY_SENDER_IS_DEFAULT, dialog);
                            }
                        });

                theDialog = builder.create();
                theDialog.show();
                break;

            // The only button resets and restores settings, then restarts through mIntent.
            case Common.KEY_SENDER_IS_VALIDATION_FAILED:
                builder.setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onValidationOptionFailedClick(dialog);
                    }
                });

                theDialog = builder.create();
                theDialog.show();
                break;

            case Common.KEY_SENDER_IS_UPLOAD_FROM_DELIVERY_SETTINGS:
                builder.setPositiveButton(positiveResponse, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onPositiveOptionClick(Common.KEY_SENDER_IS_UPLOAD_FROM_DELIVERY_SETTINGS, dialog);
                    }
                })
                        .setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onNegativeOptionClick(Common.KEY_SENDER_IS_DEFAULT, dialog);
                            }
                        });

                theDialog = builder.create();
                theDialog.show();
                break;

            case Common.KEY_SENDER_IS_EMPTY_ACKNOWLEDGEMENT_WITH_SEND_OPTION:
                builder.setPositiveButton(positiveResponse, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onPositiveOptionClick(Common.KEY_SENDER_IS_EMPTY_ACKNOWLEDGEMENT_WITH_SEND_OPTION, dialog);
                    }
                })
                        .setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onNegativeOptionClick(Common.KEY_SENDER_IS_DEFAULT, dialog);
                            }
                        });

                theDialog = builder.create();
                theDialog.show();
                break;

            case Common.KEY_SENDER_IS_MESSAGE_SIZE_EXCEEDED:
                builder.setPositiveButton(positiveResponse, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onPositiveOptionClick(Common.KEY_SENDER_IS_MESSAGE_SIZE_EXCEEDED, dialog);
                    }
                })
                        .setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onNegativeOptionClick(Common.KEY_SENDER_IS_DEFAULT, dialog);
                            }
                        });

                theDialog = builder.create();
                theDialog.show();
                break;

            case Common.KEY_SENDER_IS_EMPTY_ACKNOWLEDGE_QUESTION:
                builder.setPositiveButton(positiveResponse, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onPositiveOptionClick(Common.KEY_SENDER_IS_EMPTY_ACKNOWLEDGE_QUESTION, dialog);
                    }
                })
                        .setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onNegativeOptionClick(Common.KEY_SENDER_IS_DEFAULT, dialog);
                            }
                        });

                theDialog = builder.create();
                theDialog.show();
                break;

            case Common.KEY_SENDER_IS_EMPTY_ACKNOWLEDGE_QUESTION_MODIFIED:
                builder.setPositiveButton(positiveResponse, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onPositiveOptionClick(Common.KEY_SENDER_IS_EMPTY_ACKNOWLEDGE_QUESTION_MODIFIED, dialog);
                    }
                })
                        .setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onNegativeOptionClick(Common.KEY_SENDER_IS_DEFAULT, dialog);
                            }
                        });

                theDialog = builder.create();
                theDialog.show();
                break;

            case Common.KEY_SENDER_IS_ORIGINAL_ACKNOWLEDGE_QUESTION_MODIFIED_GO_BACK:
                builder.setMessage(message);
                builder.setPositiveButton(positiveResponse, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onPositiveOptionClick(Common.KEY_SENDER_IS_ORIGINAL_ACKNOWLEDGE_QUESTION_MODIFIED_GO_BACK, dialog);
                    }
                })
                        .setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onNegativeOptionClick(Common.KEY_SENDER_IS_DEFAULT, dialog);
                            }
                        });

                theDialog = builder.create();
                theDialog.show();
                break;

            // Both buttons write the same three preference flags. Only the positive button also
            // sends a broadcast.
            case Common.KEY_SENDER_IS_EMPTY_ACKNOWLEDGEMENT_RESPONSE_WITH_GO_BACK_OPTION:
                builder.setPositiveButton(positiveResponse, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onPositiveOptionClick(Common.KEY_SENDER_IS_EMPTY_ACKNOWLEDGEMENT_RESPONSE_WITH_GO_BACK_OPTION, dialog);
                    }
                })
                        .setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onNegativeOptionClick(Common.KEY_SENDER_IS_EMPTY_ACKNOWLEDGEMENT_RESPONSE_WITH_GO_BACK_OPTION, dialog);
                            }
                        });

                theDialog = builder.create();
                theDialog.show();
                break;

            // The only button starts mIntent, through the matching case in onNegativeOptionClick.
            case Common.KEY_SENDER_IS_UNSUPPORTED_TEMPLATE_WITH_INTENT:
                builder.setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onNegativeOptionClick(Common.KEY_SENDER_IS_UNSUPPORTED_TEMPLATE_WITH_INTENT, dialog);
                    }
                });

                theDialog = builder.create();
                theDialog.show();
                break;

            // Both sender codes share a custom view. Its close button passes
            // KEY_SENDER_IS_DEVICE_CONTENT_EDITED, which onNegativeOptionClick does not match, so
            // it only dismisses the dialog.
            case Common.KEY_SENDER_IS_DEVICE_CONTENT_EDITED:
            case Common.KEY_SENDER_IS_DEVICE_CONTENT_ADDED:
                String languageName = getArguments().getString("languageName");
                boolean isChecked = getArguments().getBoolean("checked");
                boolean isSingleLanguage = getArguments().getBoolean("single_language");

                LayoutInflater factory = getActivity().getLayoutInflater();
                // Inflated with no parent because the dialog builder attaches the view itself.
                final View theMessageView = factory.inflate(R.layout.custom_alert_with_header_check_box, null);

                TextView customAlertTextView = theMessageView.findViewById(R.id.alert_textView_message);
                customAlertTextView.setText(createHtmlString(message));

                CheckBox header = theMessageView.findViewById(R.id.alert_checkBox_toggle);

                // One language uses a fixed header. Otherwise the language name is inserted into
                // the format string.
                if(isSingleLanguage)
                    header.setText(getActivity().getResources().getString(R.string.alert_acknowledgement_edited_header_single_language));
                else
                    header.setText(String.format(getActivity().getResources().getString(R.string.alert_acknowledgement_edited_header_multi_language), languageName));

                header.setChecked(isChecked);

                // Each toggle broadcasts the new state together with the sender code, so the
                // receiver can tell the edited dialog from the added one.
                header.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Intent intent = new Intent(Common.KEY_INTENT);
                        intent.putExtra(Common.KEY_DEVICE_CONTENT_EDITED_CONFIRMATION_TOGGLE_STATE, isChecked);
                        intent.putExtra(Common.KEY_DEVICE_CONTENT_EDITED_CONFIRMATION_SENDER_NAME, sender);
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    }
                });

                // Title and message are cleared because the custom view already shows the
                // HTML-rendered message.
                builder.setTitle(null);
                builder.setMessage(null);
                builder.setView(theMessageView);
                builder.setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onNegativeOptionClick(Common.KEY_SENDER_IS_DEVICE_CONTENT_EDITED, dialog);
                    }
                });

                theDialog = builder.create();
                theDialog.show();

                // Sent after the dialog is shown; the extra "HIDE_KEYBOARD" asks the receiver to
                // hide the keyboard.
                Intent intent = new Intent(Common.KEY_INTENT);
                intent.putExtra("HIDE_KEYBOARD", true);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;

            // Any other sender code, including 0 when the argument is missing, gets only a
            // negative button that dismisses.
            default:
                builder.setMessage(message);

                builder.setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onNegativeOptionClick(Common.KEY_SENDER_IS_DEFAULT, dialog);
                    }
                });

                theDialog = builder.create();
                theDialog.show();
                break;
        }

        return theDialog;
    }

    /**
     * Dismisses, restores settings through ResetAndRestoreSettings, and only then starts the
     * activity in mIntent.
     */
    private void onValidationOptionFailedClick(DialogInterface dialog) {
        dialog.dismiss();

        ResetAndRestoreSettings resetAndRestoreSettings = new ResetAndRestoreSettings();
        resetAndRestoreSettings.resetAndRestoreSettings(getContext());

        // addFlags ORs the flags into the static intent, so they stay set for any later start of
        // the same intent.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mIntent);
    }

    /**
     * Always dismisses first. Only two sender codes do more, and every other code stops after the
     * dismiss.
     */
    private void onNegativeOptionClick(int sender, DialogInterface dialog) {
        dialog.dismiss();
        switch(sender) {
            case Common.KEY_SENDER_IS_EMPTY_ACKNOWLEDGEMENT_RESPONSE_WITH_GO_BACK_OPTION:
                // Each flag is committed through its own edit and apply.
                mPreferences.edit().putBoolean(Common.KEY_ACKNOWLEDGEMENT_TEMPORARILY_DISABLED, true).apply();
                mPreferences.edit().putBoolean(Common.KEY_ACKNOWLEDGEMENT_MODIFIED_BUT_DISABLED, true).apply();
                mPreferences.edit().putBoolean(Common.KEY_ACKNOWLEDGEMENTS_ENABLED, false).apply();
                break;

            case Common.KEY_SENDER_IS_UNSUPPORTED_TEMPLATE_WITH_INTENT:
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mIntent);
                break;
        }
    }

    /**
     * The downloader is bound to the current activity. Only the upload and cancel cases use it;
     * every other case ignores it.
     */
    private void onPositiveOptionClick(int sender, DialogInterface dialog) {
        JsonDownloader jsonDownloader = new JsonDownloader(getActivity(), null, null);

        dialog.dismiss();

        switch(sender) {
            case Common.KEY_SENDER_IS_LOG_OUT:
                Intent intent = new Intent(Common.KEY_INTENT);
                intent.putExtra(Common.KEY_USER_LOGGED_OUT, true);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;

            case Common.KEY_SENDER_IS_REVIEW_3_OPTIONS:
            case Common.KEY_SENDER_IS_UPLOAD_FROM_DELIVERY_SETTINGS:
                // Both sender codes start the same organization info download, tagged with the
                // upload trigger name.
                jsonDownloader.downloadOrganizationInfo(Common.KEY_TRIGGER_NAME_UPLOAD);
                break;

            case Common.KEY_SENDER_IS_CANCEL_CAMPAIGN_OPTION:
                // Sends the stored campaign id, or an empty string when none was saved.
                jsonDownloader.uploadCampaignToBeStopped(mPreferences.getString(Common.KEY_CAMPAIGN_ID, ""));
                break;

            case Common.KEY_SENDER_IS_UPLOAD_SUCCESSFUL_WITH_INTENT:
            case Common.KEY_SENDER_IS_ORIGINAL_ACKNOWLEDGE_QUESTION_MODIFIED_GO_BACK:
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mIntent);
                break;

            case Common.KEY_SENDER_IS_EMPTY_ACKNOWLEDGEMENT_WITH_SEND_OPTION:
                Intent intent9 = new Intent(Common.KEY_INTENT);
                intent9.putExtra(Common.KEY_EMPTY_ACKNOWLEDGEMENT_RESPONSE_WITH_SEND_OPTION_TRIGGERED, true);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent9);
                break;

            case Common.KEY_SENDER_IS_MESSAGE_SIZE_EXCEEDED:
                // Sets the template list flag to false, then starts mIntent without adding the
                // task flags used elsewhere.
                mPreferences.edit().putBoolean(Common.KEY_TRIGGER_NAME_TEMPLATE_LIST, false).apply();
                startActivity(mIntent);
                break;

            case Common.KEY_SENDER_IS_EMPTY_ACKNOWLEDGE_QUESTION:
                Intent intent11 = new Intent(Common.KEY_INTENT);
                intent11.putExtra(Common.KEY_EMPTY_ACKNOWLEDGEMENT_QUESTION_TRIGGERED, true);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent11);
                break;

            case Common.KEY_SENDER_IS_EMPTY_ACKNOWLEDGE_QUESTION_MODIFIED:
                Intent intent12 = new Intent(Common.KEY_INTENT);
                intent12.putExtra(Common.KEY_EMPTY_ACKNOWLEDGEMENT_QUESTION_GO_BACK_TRIGGERED, true);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent12);
                break;

            // Writes the same three flags as the matching negative case, then also broadcasts that
            // the go-back option was chosen.
            case Common.KEY_SENDER_IS_EMPTY_ACKNOWLEDGEMENT_RESPONSE_WITH_GO_BACK_OPTION:
                mPreferences.edit().putBoolean(Common.KEY_ACKNOWLEDGEMENT_TEMPORARILY_DISABLED, true).apply();
                mPreferences.edit().putBoolean(Common.KEY_ACKNOWLEDGEMENT_MODIFIED_BUT_DISABLED, true).apply();
                mPreferences.edit().putBoolean(Common.KEY_ACKNOWLEDGEMENTS_ENABLED, false).apply();

                Intent intent15 = new Intent(Common.KEY_INTENT);
                intent15.putExtra(Common.KEY_EMPTY_ACKNOWLEDGEMENT_RESPONSE_WITH_GO_BACK_OPTION_TRIGGERED, true);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent15);
                break;

            case Common.KEY_SENDER_IS_DEVICE_CONTENT_EDITED:
                Intent intent18 = new Intent(Common.KEY_INTENT);
                intent18.putExtra(Common.KEY_DEVICE_CONTENT_EDITED_CONFIRMATION_REQUESTED, true);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent18);
                break;
        }
    }

    /**
     * Acts only for the three-option dialog. The template id is put on the static intent, so it
     * stays on that intent for any later start.
     */
    private void onNeutralOptionClick(int sender, DialogInterface dialog, String templateId) {
        dialog.dismiss();
        if(sender == Common.KEY_SENDER_IS_REVIEW_3_OPTIONS) {
            mIntent.putExtra(Common.KEY_TEMPLATE_ID, templateId);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mIntent);
        }
    }

}

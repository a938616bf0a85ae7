/*
 * Loads the app's localized texts from string resources into public fields in a single pass, so
 * other code can read them without holding a Context. Each value reflects the Context's
 * configuration when the constructor runs, so a locale change needs a new instance to be seen. The
 * fields are public and non-final, so any holder of an instance can overwrite them after loading.
 */
package com.branotec.android;

import android.content.Context;

public class AppStrings
{
	/**
	 * Read from the app_protocol_link resource; most other fields share their resource's name.
	 */
	public String AppProtocolLink;
	public String Text_Missed_Call;
	public String Text_Missed_Call_Text;
	public String Text_New_Message;
	public String Text_New_Message_Text;
	/**
	 * Singular and plural texts are separate resources and fields; no count-based plural selection
	 * happens in this class.
	 */
	public String Text_New_Messages;
	public String Text_Missed_Calls_Text;
	public String Text_Amount;
	public String Error_Sync_Failed;
	public String Text_You_Have;
	public String Text_Received_New_Message;
	public String Text_Received_New_Messages;
	
	/**
	 * These upper-case fields load from differently named resources, for example TEXT_PLAY from
	 * Text_Message_Play and TEXT_IMAGE from Text_Image, so look up the resource id in the
	 * constructor rather than going by the field name.
	 */
	public String TEXT_PLAY;
	public String TEXT_SEND;
	public String TEXT_RECORDING;
	public String TEXT_SENDING;
	public String TEXT_IMAGE;
	public String TEXT_VIDEO;
	public String TEXT_FILE;
	public String TEXT_NOT_SUPPORTED;
	public String Text_Prompt_Send_SMS;
	public String Text_No_Route_SMS;
	public String Text_GPS_Unavailable;
	public String Text_Turn_On_GPS;
	public String Text_Enable_Tracking_Message;
	public String Text_Enable;
	public String Text_Cancel;
	public String Text_Voicemail;
	public String Text_Preactivation;
	public String Text_Please_Wait;
	public String Text_Get_Location;
	public String Error_Error;
	public String Error_Login;
	
	/**
	 * Error texts load from resources named exactly like their fields, apart from the plain
	 * wording of Text_Invalid_Number, which is changed after loading.
	 */
	public String Error_Download_Failed;
	public String Error_Out_Of_Credit;
	public String Error_SD_Card;
	public String Error_Recording_Voicemail;
	public String Error_Playback;
	public String Error_Invalid_Voicemail_Title;
	public String Text_Invalid_Number;
	public String Text_No_Internet_Connection;
	
	public String Error_No_Connection;
	public String Error_Upload_Failed;
	public String Error_Not_Allowed;
	public String Error_Not_Available;
	public String Error_Exceeded_Max_Upload_File_Size;
	
	/**
	 * Both crash-report values are loaded like the others and are not checked or formatted here.
	 */
	public String Crash_Report_Email_Subject;
	public String Crash_Report_Email_Address;
	
	/**
	 * Each getString call throws Resources.NotFoundException if its id resolves to no value, and
	 * the constructor assumes a non-null Context; a throw leaves no usable instance.
	 */
	public AppStrings(Context context)
	{
		AppProtocolLink=context.getString(R.string.app_protocol_link);
		
		Text_Missed_Call = context.getString(R.string.Text_Missed_Call);
		Text_Missed_Call_Text = context.getString(R.string.Text_Missed_Call_Text);
		Text_New_Message = context.getString(R.string.Text_New_Message);
		Text_New_Message_Text = context.getString(R.string.Text_New_Message_Text);
		Text_New_Messages = context.getString(R.string.Text_New_Messages);
		Text_Missed_Calls_Text = context.getString(R.string.Text_Missed_Calls_Text);
		Text_Amount = context.getString(R.string.Text_Amount);
		
		Error_Sync_Failed = context.getString(R.string.Error_Sync_Failed);

		Text_You_Have = context.getString(R.string.Text_You_Have);
		Text_Received_New_Message = context.getString(R.string.Text_Received_New_Message);
		Text_Received_New_Messages = context.getString(R.string.Text_Received_New_Messages);
		
		TEXT_PLAY = context.getString(R.string.Text_Message_Play);
		TEXT_SEND = context.getString(R.string.Text_Message_Send);
		TEXT_RECORDING = context.getString(R.string.Text_Message_Recording);		
		TEXT_SENDING = context.getString(R.string.Text_Message_Sending);
		TEXT_IMAGE = context.getString(R.string.Text_Image);
		TEXT_VIDEO = context.getString(R.string.Text_Video);
		TEXT_FILE = context.getString(R.string.Text_File);
		TEXT_NOT_SUPPORTED = context.getString(R.string.Text_Not_Supported);
		Text_Prompt_Send_SMS = context.getString(R.string.Text_Prompt_Send_SMS);
		Text_No_Route_SMS = context.getString(R.string.Text_No_Route_SMS);
		Text_GPS_Unavailable = context.getString(R.string.Text_GPS_Unavailable);
		Text_Turn_On_GPS = context.getString(R.string.Text_Turn_On_GPS);
		Text_Enable_Tracking_Message = context.getString(R.string.Text_Enable_Tracking_Message);
		Text_Enable = context.getString(R.string.Text_Enable);
		Text_Cancel = context.getString(R.string.Text_Cancel);
		Text_Voicemail = context.getString(R.string.Text_Voicemail);
		// The resource id is spelled Text_PreActivation, with a capital A, unlike the field name.
		Text_Preactivation = context.getString(R.string.Text_PreActivation);
		Text_Please_Wait = context.getString(R.string.Text_Please_Wait);
		Text_Get_Location =context.getString(R.string.Text_Get_Location);
		Error_Error = context.getString(R.string.Error_Error);
		Error_Login = context.getString(R.string.Error_Login);
		Error_Download_Failed = context.getString(R.string.Error_Download_Failed);
		Error_Out_Of_Credit = context.getString(R.string.Error_Out_Of_Credit);
		Error_SD_Card = context.getString(R.string.Error_SD_Card);
		Error_Recording_Voicemail = context.getString(R.string.Error_Recording_Voicemail);
		Error_Playback = context.getString(R.string.Error_Playback);
		Error_Invalid_Voicemail_Title = context.getString(R.string.Error_Invalid_Voicemail_Title);
		Text_Invalid_Number= context.getString(R.string.Text_Invalid_Number);
		// Text_Invalid_Number is the only text passed through Session.ReplaceAppName after
		// loading; every other field keeps the resource text exactly as returned.
		Text_Invalid_Number = Session.ReplaceAppName(Text_Invalid_Number);
		Text_No_Internet_Connection = context.getString(R.string.Text_No_Internet_Connection);
		Error_No_Connection = context.getString(R.string.Error_No_Connection);
		
		Error_Upload_Failed = context.getString(R.string.Error_Upload_Failed);
		Error_Not_Allowed = context.getString(R.string.Error_Not_Allowed);
		Error_Not_Available = context.getString(R.string.Error_Not_Available);
		Error_Exceeded_Max_Upload_File_Size = context.getString(R.string.Error_Exceeded_Max_Upload_File_Size);
		Crash_Report_Email_Subject = context.getString(R.string.Crash_Report_Email_Subject);
		Crash_Report_Email_Address = context.getString(R.string.Crash_Report_Email_Address);
	}
}

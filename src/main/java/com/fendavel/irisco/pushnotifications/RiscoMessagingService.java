/*
 * Receives push messages, shows them as system notifications, and re-registers the push token with
 * the server when it changes. Each message is first offered to the inbox API: if it claims the
 * message as an installer push, its callback posts a titled text or picture notification, and
 * handling stops there. Any other message with a non-empty "m" field has its site name resolved,
 * then gets a channel and sound chosen from its priority, its "om"/"ls" flags and the user's
 * stored choices. For priority "0" alarms with the stored override flags, the music stream is
 * raised to full volume and a MediaPlayer plays the sound. The static player, saved volume and
 * alarm notification id hold that state so that the static restore() can undo it.
 */
package com.fendavel.irisco.pushnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fendavel.irisco.R;
import com.fendavel.irisco.app.AppLaunchActivity;
import com.fendavel.irisco.app.InstallerResultActivity;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.cloud.response.SiteGetAll;
import com.fendavel.irisco.pushnotifications.inbox.network.RiscoInboxApi;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.DataStorageManager;
import com.fendavel.irisco.utils.LogDebug;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runs as the Firebase messaging service, so the callbacks below come from the messaging library
 * rather than from app code.
 */
public class RiscoMessagingService extends FirebaseMessagingService {

	public final static String TAG = "RiscoMessagingService";

	public static final String NOTIFICATION_MESSAGE_EVENT_BANDLE = "com.fendavel.irisco.notification_message_event_bundle";
	public final static String NOTIFICATION_MESSAGE_PENDING_SITE_ID = "NOTIFICATION_MESSAGE_PENDING_SITE_ID";
	public final static String NOTIFICATION_MESSAGE_PENDING_SITE = "NOTIFICATION_MESSAGE_PENDING_SITE";
	public static final String INSTALLER_CHANNEL = "INSTALLER_CHANNEL";
	/**
	 * These four keys carry the message, its priority, the "cp" value and the site id into the
	 * launch intent that showNotification builds for AppLaunchActivity.
	 */
	public static final String NOTIFICATION_MESSAGE_CP = "com.fendavel.irisco.notification_message_cp_key";
	public static final String NOTIFICATION_MESSAGE_TXT = "com.fendavel.irisco.notification_message_text_key";
	public static final String NOTIFICATION_MESSAGE_PRIORITY = "com.fendavel.irisco.notification_message_priority_key";
	public static final String NOTIFICATION_MESSAGE_SITEID = "com.fendavel.irisco.notification_message_si_key";
	public static final String NOTIFICATION_MESSAGE_MSG_I = "com.fendavel.irisco.notification_message_msg_i";
	public static final String NOTIFICATION_MESSAGE_EVENT = "com.fendavel.irisco.notification_message_event";
	public static final String NOTIFICATION_MESSAGE_CAMID = "com.fendavel.irisco.notification_message_camid";
	public static final String NOTIFICATION_MESSAGE_ALERT_TYPE = "com.fendavel.irisco.notification_message_alert_type";

	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Static so the static stopPlayCriticalAlarm and restore can reach the playing alarm from
	 * anywhere in the app; at most one player is kept.
	 */
	private static MediaPlayer player;
	private NotificationManager mNotificationManager;
	/**
	 * -1 means no volume has been saved. unmute saves the user's music volume only while this is
	 * -1, so repeated unmute calls keep the first, pre-alarm value.
	 */
	private static int volume_level = -1;
	private static int silentMode = -1;
	/**
	 * Id of the last notification posted with raised volume, or -1; restore cancels that
	 * notification and resets this to -1.
	 */
	private static int notificationAlarmId = -1;
	private static int notificationId = -1;
	private static boolean mOverrideMute;

	/**
	 * Below API 26 notification channels do not exist, so there is nothing to delete.
	 */
	public static void clearChannels(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			// keep app channels, whose names contain "(", delete the rest
			for (NotificationChannel channel : nm.getNotificationChannels()) {
				// Message channels are named like "appname(Beep)" and survive; the installer
				// channel is named "Installer channel" with no parenthesis, so it is deleted here.
				if (channel.getName().toString().contains("(")) {
					continue;
				}
				nm.deleteNotificationChannel(channel.getId());
			}
		}
	}

	@Override
	public void onMessageReceived(final RemoteMessage message) {
		// Both states are read before the inbox call, so the callback uses the app state at the
		// moment the message arrived, even if it runs later.
		boolean terminated = RiscoApplication.getCurrentInstance().isAppTerminated();
		boolean inBackground = RiscoApplication.getCurrentInstance().isAppInBackground();
		boolean isInstallerChannel = RiscoInboxApi.getInstance().onMessageReceived(message, (data, bitmap, error) -> {

			Map<String, String> data1 = message.getData();
			String title = data1.get("title");
			String body = data1.get("body");
			String imageUrl = data1.get("image-url");
			String iconUrl = data1.get("icon-url");

			LogDebug.i(TAG, "onMessageReceived Message title: " + title);
			LogDebug.i(TAG, "onMessageReceived Message body: " + body);
			LogDebug.i(TAG, "onMessageReceived Message image_url: " + imageUrl);
			LogDebug.i(TAG, "onMessageReceived Message icon_url: " + iconUrl);

			// In the foreground no system notification is posted for an installer push.
			if (terminated || inBackground) {
				showInstallerNotification(body, title, bitmap, terminated, inBackground);
			}
		});
		LogDebug.i(TAG, "onMessageReceived isInstallerChannel ? " + isInstallerChannel);
		if (isInstallerChannel) {
			return;
		}

		// Messages without a data payload are ignored, because everything below reads its fields
		// from the data map.
		if (message.getData().size() > 0) {

			LogDebug.i(TAG, "onMessageReceived Message data payload1: " + message.getData());

			handleMessage(message);
		}
	}

	/**
	 * Per-message flags read by isCritical and isShouldOverrideMute. handleMessage must set them
	 * before showNotification and createChannel run, and each new message on this service instance
	 * overwrites them.
	 */
	private boolean remote_om = false;
	private boolean remote_ls = false;

	private void handleMessage(RemoteMessage remoteMessage) {
		Map<String, String> remoteData = remoteMessage.getData();
		if (remoteData == null) {
			return;
		}

		String message = remoteData.get("m");
		remoteData.keySet();
		// A message with an empty or missing "m" text produces no notification and is not reported
		// to RGSystem.
		if (message == null || message.length() <= 0) {
			return;
		}
		String cp = remoteData.get("cp");
		String priority = remoteData.get("p");
		String s = remoteData.get("s");
		String si = remoteData.get("si");
		// A missing key gives false. Otherwise only "1" in any case counts, so "0" or "true" leave
		// the flag off.
		remote_om = remoteData.containsKey("om") ? remoteData.get("om").equalsIgnoreCase("1") : false;
		remote_ls = remoteData.containsKey("ls") ? remoteData.get("ls").equalsIgnoreCase("1") : false;
		// The system object is told about the message before any notification is built.
		if (RGSystem.getInstance() != null) {
			RGSystem.getInstance().notificationMessageRecived(message, cp, priority, si);
		}

		RGSystem systemSettings = RGSystem.getInstance();
		Site site = systemSettings != null ? systemSettings.getSite(si) : null;
		String siteName = null;
		if (site == null) {
			LogDebug.i(TAG, "onMessageReceived Message Notification site == null data " + remoteData);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// When the payload has no "s", the stored sound preference is used instead.
			s = remoteData.get("s");
			if (s == null) {
				s = preferences.getString("prefnotificationsoundfile", "");
			}
			// look for a "site:" entry in the message
			String[] split = message.split(",");
			if (split != null && split.length > 0) {
				for (String str : split) {
					str = str.trim();
					if (str.toLowerCase().startsWith("site:")) {
						siteName = str;
						break;
					}
				}
			}
			// otherwise take the site name from the cached site list
			if (siteName == null) {
				try {
					// The cached site list is used only if ICAPI accepts it for cache. A site
					// matches when its numeric id, written as a string, equals si; for example, id
					// 42 matches si "42".
					String strSites = PreferenceManager.getDefaultSharedPreferences(this).getString("prefsitegetall", null);
					System.out.println("strSites: " + strSites);
					ICAPI request = new ICAPI();
					if (strSites != null && !strSites.isEmpty() && request.isValidForCacheWithoutResultCode(strSites)) {
						SiteGetAll siteGetAll = new SiteGetAll();
						JSONObject jsonObject = new JSONObject(strSites);
						siteGetAll.fromJson(jsonObject);
						List<Site> sites = siteGetAll.getSites();
						if (sites != null && !sites.isEmpty()) {
							for (Site tempSite : sites) {
								if (String.valueOf(tempSite.getId()).equals(si)) {
									siteName = tempSite.getName();
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}


		showNotification(message, cp, priority, s, siteName, si);
	}


	/**
	 * Stores the new token on the user right away, then sends the server registration on ICAPI's
	 * executor so no network work runs on this callback.
	 */
	@Override
	public void onNewToken(String refreshedToken) {
		LogDebug.i(TAG, "Refreshed token: " + refreshedToken);
		LogDebug.i(TAG, "onNewToken() called with: RGUser.getDefault() = [" + RGUser.getInstance() + "]");
		if (RGUser.getInstance() != null) {
			RGUser.getInstance().setRegistrationId(refreshedToken);
		}

		// register the new token with the server
		ICAPI.execute(() -> {
			// Set before the checks below, so it is true even when registration is skipped.
			ICAPI.firstPushSendCall = true;
			RGSystem systemSettings = RGSystem.getInstance();
			RGUser defaultUser = RGUser.getInstance();
			// Registration needs a system, a user name and that user's authorization token.
			// Without any of them the new token is only kept locally.
			if (systemSettings == null || defaultUser == null || defaultUser.getUserName() == null || defaultUser.getAuthorizationToken(defaultUser.getUserName()) == null) {
				return;
			}

			ICAPI request = new ICAPI();
			String pushType = defaultUser.getPushType();
			if (pushType == null) {
				pushType = RGUser.PushType.GCM.value;
			}

			PreferenceManager.getDefaultSharedPreferences(RiscoApplication.getCurrentInstance());
			boolean override_mute = DataStorageManager.getOverrideMuteFlag();
			boolean long_sound = DataStorageManager.getLongSoundFlag();

			// Any push type other than GCM, in any case, is sent as the JPUSH ordinal. The stored
			// override-mute and long-sound choices are sent along so the server can set the
			// "om"/"ls" flags.
			request.notificationRegisterAll(systemSettings.getElasURL(), defaultUser.getAuthorizationTokenType(defaultUser.getUserName())
					, defaultUser.getAuthorizationToken(defaultUser.getUserName())
					, ((pushType.equalsIgnoreCase(RGUser.PushType.GCM.value)) ? RGUser.PushType.GCM.ordinal() : RGUser.PushType.JPUSH.ordinal())
					, refreshedToken
					, getPackageName()
					, null
					, defaultUser.getLanguageCode()
					, override_mute
					, long_sound
			);
		});
	}

	/**
	 * Raises the music stream to its maximum. For example, with current volume 5 and maximum 15,
	 * it saves 5 and sets 15. A second call sees 15 but keeps the saved 5. Failures are only
	 * printed.
	 */
	public static void unmute() {
		try {
			AudioManager amanager = (AudioManager) RiscoApplication.getCurrentInstance().getSystemService(Context.AUDIO_SERVICE);
			int maxVolume_music = amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int currentVolume = amanager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (volume_level == -1) {
				volume_level = currentVolume;
			}
			if (currentVolume < maxVolume_music) {
				amanager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume_music, 0);
			}
			LogDebug.i(TAG, "unmute");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Undoes unmute and stops any alarm sound. showNotification calls this for every message that
	 * is neither critical nor mute-overriding, so such a message also ends a running alarm.
	 */
	public static void restore() {
		try {
			stopPlayCriticalAlarm();
			if (volume_level != -1) {
				AudioManager amanager = (AudioManager) RiscoApplication.getCurrentInstance().getSystemService(Context.AUDIO_SERVICE);
				amanager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_level, 0);
				volume_level = -1;
			}
			if (notificationAlarmId != -1) {
				NotificationManager mNotifyMgr = (NotificationManager) RiscoApplication.getCurrentInstance().getSystemService(NOTIFICATION_SERVICE);
				mNotifyMgr.cancel(notificationAlarmId);
				notificationAlarmId = -1;
			}
			LogDebug.i(TAG, "restore");
			mOverrideMute = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isAlarm(String priority) {
		// Only priority "0" counts as an alarm; null never does.
		return priority != null && priority.equalsIgnoreCase("0");
	}

	private boolean isCritical(String priority) {
		// Either server flag enables the check. The result is then true only for priority "0" with
		// the user's stored long-sound flag on.
		if (remote_ls || remote_om) {
			boolean flag = DataStorageManager.getLongSoundFlag();
			return "0".equalsIgnoreCase(priority) ? flag : false;
		} else {
			return false;
		}
	}

	private boolean isShouldOverrideMute(String priority) {
		// Same gating as isCritical, but driven by the user's stored override-mute flag.
		if (remote_ls || remote_om) {
			boolean flag = DataStorageManager.getOverrideMuteFlag();
			return "0".equalsIgnoreCase(priority) ? flag : false;
		} else {
			return false;
		}
	}

	/**
	 * Builds a resource URI from the raw resource id, or falls back to the system default
	 * notification sound when no known choice is stored.
	 */
	private Uri getSoundUri(String priority) {
		int sound = getSelectedUserSound(priority);
		if (sound == -1) {
			return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		} else {
			return Uri.parse("android.resource://" + getPackageName() + "/" + sound);
		}
	}

	/**
	 * Used for installer pushes; ignores priority, so the critical sound is never chosen here.
	 */
	private Uri getSoundUri() {
		int sound = getSelectedUserSound();
		if (sound == -1) {
			return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		} else {
			return Uri.parse("android.resource://" + getPackageName() + "/" + sound);
		}
	}

	private int getSelectedUserSound(String priority) {
		// A critical message always gets the override sound, whatever the user chose.
		if (isCritical(priority)) {
			return R.raw.override_mute;
		}
		String sbeep = String.valueOf(R.raw.beep);
		String slight = String.valueOf(R.raw.light);
		String squick = String.valueOf(R.raw.quick);
		String sring = String.valueOf(R.raw.ring);
		SharedPreferences preferences = null;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference stores a raw resource id as a decimal string. An empty or unmatched value
		// gives -1, which callers turn into the default sound.
		String choice = preferences.getString("prefnotificationsoundfile", "");
		if (choice.equalsIgnoreCase(sbeep)) {
			return R.raw.beep;
		} else if (choice.equalsIgnoreCase(slight)) {
			return R.raw.light;
		} else if (choice.equalsIgnoreCase(squick)) {
			return R.raw.quick;
		} else if (choice.equalsIgnoreCase(sring)) {
			return R.raw.ring;
		}
		return -1;
	}

	private int getSelectedUserSound() {
		String sbeep = String.valueOf(R.raw.beep);
		String slight = String.valueOf(R.raw.light);
		String squick = String.valueOf(R.raw.quick);
		String sring = String.valueOf(R.raw.ring);
		SharedPreferences preferences = null;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String choice = preferences.getString("prefnotificationsoundfile", "");
		if (choice.equalsIgnoreCase(sbeep)) {
			return R.raw.beep;
		} else if (choice.equalsIgnoreCase(slight)) {
			return R.raw.light;
		} else if (choice.equalsIgnoreCase(squick)) {
			return R.raw.quick;
		} else if (choice.equalsIgnoreCase(sring)) {
			return R.raw.ring;
		}
		return -1;
	}

	/**
	 * The order matters: critical gives "FOM" or "LSAL", and a mute override without critical
	 * gives "OMNLS". Neither flag falls through to a name from the chosen sound.
	 */
	private String getChannelName(String priority) {
		if (isCritical(priority) && isShouldOverrideMute(priority)) {
			return "FOM";
		} else if (isCritical(priority) && !isShouldOverrideMute(priority)) {
			return "LSAL";
		} else if (!isCritical(priority) && isShouldOverrideMute(priority)) {
			return "OMNLS";
		}
		// Without either flag, the channel is named after the user's chosen sound, so each sound
		// choice maps to its own channel.
		String sbeep = String.valueOf(R.raw.beep);
		String slight = String.valueOf(R.raw.light);
		String squick = String.valueOf(R.raw.quick);
		String sring = String.valueOf(R.raw.ring);
		SharedPreferences preferences = null;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String choice = preferences.getString("prefnotificationsoundfile", "");
		if (choice.equalsIgnoreCase(sbeep)) {
			return "Beep";
		} else if (choice.equalsIgnoreCase(slight)) {
			return "Light";
		} else if (choice.equalsIgnoreCase(squick)) {
			return "Quick";
		} else if (choice.equalsIgnoreCase(sring)) {
			return "Ring";
		}
		return "Default";
	}

	/**
	 * Callers must set mNotificationManager first. Below API 26 the returned "Default" id is not
	 * used for a channel.
	 */
	private String createChannel(String priority) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return "Default";
		}
		CharSequence name;
		String chanellId;
		boolean isInstaller = false;
		if ("Installer channel".equalsIgnoreCase(priority)) {
			isInstaller = true;
			int selectedUserSound = getSelectedUserSound();
			String s = "s_" + selectedUserSound;
			chanellId = priority + "_" + s;
			name = priority;
		} else {
			name = getString(R.string.name_of_app) + "(" + getChannelName(priority) + ")";
			int selectedUserSound = getSelectedUserSound(priority);
			String s = "s_" + selectedUserSound;
			// The sound id is part of the channel id. For example, name "App(Beep)" with a sound
			// id N gives "App(Beep)_s_N", and "_s_-1" marks the default sound. Once a channel
			// exists its sound cannot be changed by the app, so a new sound choice must give a new
			// id and a new channel.
			chanellId = name + "_" + s;
		}
		int importance = NotificationManager.IMPORTANCE_HIGH;
		NotificationChannel mChannel = new NotificationChannel(chanellId, name, importance);
		mChannel.setDescription(name.toString());
		// critical alarms that override mute are played by the media player instead
		if (!isAlarm(priority) || !isShouldOverrideMute(priority)) {
			if (isInstaller) {
				mChannel.enableLights(true);
				AudioAttributes att = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION)
						.build();
				mChannel.setSound(getSoundUri(), att);
			} else {
				AudioAttributes att = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
				mChannel.setSound(getSoundUri(priority), att);
			}
		}
		// Creating a channel whose id already exists keeps the sound it was first created with.
		mNotificationManager.createNotificationChannel(mChannel);
		return chanellId;
	}


	private void showNotification(String message, String cp, String priority, String s, String siteName, String si) {
		try {
			String text = "";
			// With no siteName the title is just the app name.
			if (siteName != null) {
				text = ", Site: " + siteName;
			}

			// set notification
			if (mNotificationManager == null) {
				mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			}
			String chanellId = createChannel(priority);
			Intent intent = new Intent(this, AppLaunchActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(NOTIFICATION_MESSAGE_CP, cp);
			intent.putExtra(NOTIFICATION_MESSAGE_TXT, message);
			intent.putExtra(NOTIFICATION_MESSAGE_PRIORITY, priority);
			intent.putExtra(NOTIFICATION_MESSAGE_SITEID, si);
			// A unique action per notification makes each PendingIntent distinct. Otherwise, with
			// request code 0, a later intent would match an earlier one and reuse its extras.
			intent.setAction(getPackageName() + (new Date()).getTime());
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

			int iconWhite = R.drawable.notification_icon_white;
			// System default sound is removed from the defaults so the sound comes only from
			// setSound or, on API 26+, from the channel.
			Notification notification = new NotificationCompat.Builder(this, chanellId)
					.setSmallIcon(Build.VERSION.SDK_INT >= 21 ? iconWhite : R.drawable.icon).setContentTitle(getString(R.string.name_of_app) + text).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setPriority(Notification.PRIORITY_HIGH)
					.setContentIntent(pendingIntent)
					.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
					.setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND)
					.setSound(getSoundUri(priority))
					.setAutoCancel(true).setContentText(message).build();

			// The id is the low 31 bits of the current time in milliseconds, so it is never
			// negative. Two notifications posted in the same millisecond share an id, and the
			// second replaces the first.
			notificationId = (int) ((new Date()).getTime() & 0x7fffffff);
			// unmute runs before notify so the notification sound already plays at the raised
			// volume.
			if (isCritical(priority) || isShouldOverrideMute(priority)) {
				unmute();
				notificationAlarmId = notificationId;
			} else {
				restore();
			}
			NotificationManagerCompat.from(this).notify(notificationId, notification);

			// play critical one
			if (isAlarm(priority) && isShouldOverrideMute(priority)) {
				startPlayCriticalAlarm(priority);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogDebug.i(TAG, "onMessageReceived Message Notification Body: " + e.getMessage());
		}
	}

	/**
	 * Posts the installer push on the shared installer channel, using only the user's sound
	 * choice. Its intent opens InstallerResultActivity with flags giving the app's state when the
	 * push arrived.
	 */
	private void showInstallerNotification(String message, String title, Bitmap bitmap, boolean terminated, boolean inBackground) {
		try {


			// set notification
			if (mNotificationManager == null) {
				mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			}
			String chanellId = createChannel("Installer channel");
			Intent intent = new Intent(this, InstallerResultActivity.class);
			intent.setAction(getPackageName() + (new Date()).getTime());
			intent.putExtra(INSTALLER_CHANNEL, true);
			intent.putExtra("INSTALLER_PUSH", true);
			intent.putExtra("app_terminated", terminated);
			intent.putExtra("app_on_back_ground", inBackground);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

			NotificationCompat.Builder notificationBuilder = null;
			int iconWhite = R.drawable.notification_icon_white;
			// Without an image the message is shown as expandable text; with one it is shown as a
			// big picture.
			if (bitmap == null) {
				notificationBuilder = new NotificationCompat.Builder(this, chanellId)
						.setSmallIcon(Build.VERSION.SDK_INT < 21 ? R.drawable.icon : iconWhite)
						.setContentTitle(title)
						.setContentText(message)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
						.setPriority(NotificationCompat.PRIORITY_HIGH)
						.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
						.setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND)
						.setSound(getSoundUri())
						.setAutoCancel(true).setContentText(message);

				// Callers in this file invoke this only when one of the two flags is true, so the
				// tap action is attached on those paths.
				if (terminated || inBackground) {
					notificationBuilder.setContentIntent(pendingIntent);
				}
			} else {
				notificationBuilder = new NotificationCompat.Builder(this, chanellId)
						.setSmallIcon(Build.VERSION.SDK_INT < 21 ? R.drawable.icon : iconWhite)
						.setContentTitle(title)
						.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null))
						.setPriority(NotificationCompat.PRIORITY_HIGH)
						.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
						.setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND)
						.setSound(getSoundUri())
						.setAutoCancel(true).setContentText(message);

				if (terminated || inBackground) {
					notificationBuilder.setContentIntent(pendingIntent);
				}
			}
			// Same time-based id scheme as showNotification; this does not touch
			// notificationAlarmId, so restore never cancels installer notifications.
			notificationId = (int) ((new Date()).getTime() & 0x7fffffff);
			NotificationManagerCompat.from(this).notify(notificationId, notificationBuilder.build());
		} catch (Exception e) {
			e.printStackTrace();
			LogDebug.i(TAG, "onMessageReceived Message Notification Body: " + e.getMessage());
		}
	}

	/**
	 * Stops any earlier player first, so only one alarm sound plays at a time. The sound is chosen
	 * by priority, which gives the override sound when the message is critical.
	 */
	private void startPlayCriticalAlarm(String priority) {
		try {
			stopPlayCriticalAlarm();
			int sound = getSelectedUserSound(priority);
			if (sound != -1) {
				// MediaPlayer defaults to the music stream, which is the stream unmute raised. If
				// create returns null, start throws, the catch swallows it, and no sound plays.
				player = MediaPlayer.create(this, sound);
			} else {
				player = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}
			player.start();
			LogDebug.i(TAG, "startPlayCriticalAlarm!!!!!");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static so restore can call it. The player is released and cleared, so a second call does
	 * nothing.
	 */
	private static void stopPlayCriticalAlarm() {
		try {
			if (player != null) {
				player.stop();
				player.release();
				player = null;
				LogDebug.i(TAG, "stopPlayCriticalAlarm!!!!!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

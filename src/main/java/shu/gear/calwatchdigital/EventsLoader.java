/*
 * Turns incoming messages into calendar loads and sends the results out as text. A "1" message
 * cancels any running EventsQueryTask and starts a new one with this object as listener.
 * onEventsLoaded keeps the list, and sendToWatch formats it and hands three messages to
 * ServiceConnection.Instance. The constructor connects billing on a background thread only when
 * the AppState reports enabled; stop() saves and releases that state and disconnects billing.
 */
package shu.gear.calwatchdigital;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import gear.common.util.AppState;
import gear.common.util.Logger;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import shu.gear.billing.Billing;

public class EventsLoader implements EventsListener, MessageListener, Billing.Listener
{
	private Context context;

	/**
	 * Kept only when enabled at construction; stop() saves and releases it.
	 */
	private AppState appState;

	/**
	 * The latest query; each refresh cancels and replaces it.
	 */
	private AsyncTask<Void, Void, List<CalendarEvent>> loadTask;

	private List<CalendarEvent> events;

	private Billing billing;


	public EventsLoader(Context context)
	{
		Logger.debug("EventsLoader(...)");
		this.context = context;

		appState = AppState.acquire(context);
		if (appState.isEnabled())
			new Thread(() -> initBilling()).start();
		else
		{
			appState.release();
			appState = null;
		}
	}

	private void cancelLoad()
	{
		if (loadTask != null)
		{
			// Interrupts the running query; the task then releases its wake lock in onCancelled
			// instead of calling back.
			loadTask.cancel(true);
		}
	}

	private int toHour12(int hourOfDay)
	{
		// For example, 0 gives 12, 13 gives 1 and 12 gives 12.
		int hour12 = hourOfDay % 12;
		return hour12 == 0 ? 12 : hour12;
	}

	private int getSyncPeriod()
	{
		String syncPeriodStr = null;
		int syncPeriod = 0;

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		syncPeriodStr = preferences.getString("syncPeriod", null);

		// Defaults to 180 when unset; a stored value that is not numeric throws
		// NumberFormatException.
		if (syncPeriodStr == null)
			syncPeriod = 180;
		else
			syncPeriod = Integer.parseInt(syncPeriodStr);

		return syncPeriod;
	}

	private void initBilling()
	{
		billing = Billing.connect(this);
	}

	// Each event is sent as allDay^^start^^time+title^^color^^start-or-end, terminated by %%
	private void sendToWatch()
	{
		StringBuilder msgContent = new StringBuilder(2000);
		// Type prefix 2. An empty or null list still sends a message consisting of just "2".
		msgContent.append("2");

		Resources resources = context.getResources();
		final String allDay = resources.getString(R.string.all_day) + "  ";
		final String am = resources.getString(R.string.am) + " ";
		final String pm = resources.getString(R.string.pm) + " ";

		if (events != null && !events.isEmpty())
		{
			final Boolean optSendEndTime = SettingsActivity.isSendEndTime(context);
			final Boolean optShowAllDay = SettingsActivity.isShowAllDay(context);
			final Boolean optShowEndTime = SettingsActivity.isShowEndTime(context);

			final Boolean is24Format = android.text.format.DateFormat.is24HourFormat(context);

			GregorianCalendar calendar = new GregorianCalendar();

			for (CalendarEvent event : events)
			{
				// All-day events are left out unless the setting shows them.
				if (event.allDay == 1 && !optShowAllDay)
					continue;

				calendar.setTimeInMillis(event.start);
				int startHour = calendar.get(GregorianCalendar.HOUR_OF_DAY);
				int startMinute = calendar.get(GregorianCalendar.MINUTE);

				int endHour = 0;
				int endMinute = 0;
				long eventEnd = 0;

				String timeStr;
				if (event.allDay == 1)
					timeStr = allDay;
				else
				{
					if (optShowEndTime)
					{
						// Read only when the end is shown; otherwise endHour and endMinute stay 0,
						// and the shorter format ignores the extra arguments.
						eventEnd = event.getEnd();
						calendar.setTimeInMillis(eventEnd);
						endHour = calendar.get(GregorianCalendar.HOUR_OF_DAY);
						endMinute = calendar.get(GregorianCalendar.MINUTE);
					}

					if (is24Format)
					{
						final String format;
						if (optShowEndTime)
							format = "%02d:%02d-%02d:%02d ";
						else
							format = "%02d:%02d ";

						// For example, 9:05 to 14:30 gives "09:05-14:30 ".
						timeStr = String.format(format, startHour, startMinute, endHour, endMinute);
					} else
					{
						final String format;
						if (optShowEndTime)
							format = "%d:%02d-%d:%02d";
						else
							format = "%d:%02d";

						// For example, 9:05 to 14:30 gives "9:05-2:30" followed by the pm text.
						timeStr = String.format(format, toHour12(startHour), startMinute, toHour12(endHour), endMinute);

						// AM/PM follows the last hour shown
						if (optShowEndTime)
							timeStr += endHour < 12 ? am : pm;
						else
							timeStr += startHour < 12 ? am : pm;
					}
				}

				String color = CalendarEvent.formatColor(event.color);

				msgContent.append(event.allDay);
				msgContent.append("^^");
				msgContent.append(event.start);
				msgContent.append("^^");
				msgContent.append(timeStr);
				// The title follows the time text directly; the trailing space on the time text
				// separates the two.
				msgContent.append(event.title);
				msgContent.append("^^");
				msgContent.append(color);
				msgContent.append("^^");
				// The last field is the end when the send-end-time option is on, otherwise the
				// start again.
				msgContent.append(optSendEndTime ? event.getEnd() : event.start);
				msgContent.append("%%");
			}
		}

		// Without a connection nothing is sent; the formatted text is dropped, not queued.
		if (ServiceConnection.Instance != null)
		{
			final List<String> list = new ArrayList<String>(3);
			final boolean premium = Billing.isPremium(this.context);
			// Sent in order: premium flag (prefix 4), sync period (prefix 3), then the event list
			// (prefix 2).
			list.add("4" + premium);
			list.add("3" + getSyncPeriod());
			list.add(msgContent.toString());
			ServiceConnection.Instance.sendMessages(list);
		}
	}

	@Override
	public void onMessage(byte[] msgData)
	{
		// Decoded with the platform default charset; any message other than exactly "1" is
		// ignored.
		String message = new String(msgData);

		if (message.equals("1"))
		{
			Logger.debug("Loader.processData: REFRESH_DATA_ID");

			cancelLoad();

			loadTask = new EventsQueryTask(context, this);
			loadTask.execute();
		}
	}

	@Override
	public void onEventsLoaded(List<CalendarEvent> events)
	{
		// Null comes from a query that lacked calendar permission; nothing is sent and the
		// previous list is kept.
		if (events == null)
			return;

		this.events = events;
		sendToWatch();
	}

	@Override
	public void stop()
	{
		Logger.debug("Loader.updateData()");

		// Each resource is released once; repeated calls find the fields null and do nothing.
		if (appState != null)
		{
			appState.save();
			appState.release();
			appState = null;
		}

		if (billing != null)
		{
			billing.disconnect();
			billing = null;
		}
	}

	@Override
	public Context getContext()
	{
		Logger.debug("Loader.getContext()");
		return context;
	}
}

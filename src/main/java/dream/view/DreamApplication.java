/*
 * Hands out Google Analytics trackers, keyed by tracker name. Each tracker is created on first
 * request, stored in a map, and the same instance is returned by every later call with that name.
 */
package dream.view;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class DreamApplication extends Application {

 
 /**
  * Names used only as map keys. Each one gets its own tracker, but all are built from the same
  * property id.
  */
 public enum TrackerName {
  APP_TRACKER,
  GLOBAL_TRACKER,
  ECOMMERCE_TRACKER,
 }
 
 @Override
 public void onCreate() {
  super.onCreate();
 }

 HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
 
 /**
  * On the first call for a name, a tracker is created from the shared GoogleAnalytics instance and
  * stored, so repeated calls do not build a new one.
  */
 public Tracker getTracker(TrackerName trackerId) {
  if (!mTrackers.containsKey(trackerId)) {
   GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
   Tracker t = analytics.newTracker("UA-XXXXXXXX-X");
   mTrackers.put(trackerId, t);
  }
  return mTrackers.get(trackerId);
 }
}

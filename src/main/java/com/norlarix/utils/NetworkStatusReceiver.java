/*
 * Tracks connectivity by listening, once started, for the CONNECTIVITY_ACTION broadcast. Each
 * broadcast recomputes the status, posts a LoadEvent on the default EventBus and notifies every
 * listener. Adding the first listener starts detection through startDetecting, which registers the
 * receiver on the stored context only once. A listener added after the status is known receives it
 * immediately. Instances built with the no-argument constructor never register, and onReceive
 * ignores broadcasts until registered is true.
 */
package com.norlarix.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.norlarix.utils.events.Events;

import java.util.HashSet;

import de.greenrobot.event.EventBus;

public class NetworkStatusReceiver extends BroadcastReceiver
{
   private Context context;
   /**
    * Set when registration happens and never reset. Removing listeners does not unregister the
    * receiver.
    */
   private boolean registered = false;

   public enum NetworkStatus
   {
      UNKNOWN,
      CONNECTED,
      NOT_CONNECTED
   }

   public interface NetworkStatusListener
   {
      public void onNetworkStatusChanged(NetworkStatus status);
   }

   /**
    * A set, so adding the same listener twice keeps one entry, and the notification order is
    * unspecified.
    */
   private HashSet<NetworkStatusListener> listeners;
   /**
    * Stays UNKNOWN until the first broadcast, which keeps addListener from notifying early.
    */
   private NetworkStatus status = NetworkStatus.UNKNOWN;


   /**
    * For the manifest registration. Such an instance ignores broadcasts: only one started with
    * startDetecting handles them.
    */
   public NetworkStatusReceiver()
   {
      this(null);
   }

   public NetworkStatusReceiver(Context context)
   {
      this.context = context;
      this.listeners = new HashSet<NetworkStatusListener>();
   }

   public void addListener(NetworkStatusListener listener)
   {
      listeners.add(listener);

      // Notify the listener right away about the network status.
      if(status != NetworkStatus.UNKNOWN)
      {
         listener.onNetworkStatusChanged(status);
      }

      if (!registered)
      {
         startDetecting();
      }
   }

   /**
    * Synchronized together with the registered check, so concurrent callers register the receiver
    * at most once.
    */
   public synchronized void startDetecting()
   {
      if (registered)
      {
         return;
      }

      Logger.debugCaller("Start detecting network status");
      registered = true;
      context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
   }

   public void removeListener(NetworkStatusListener listener)
   {
      listeners.remove(listener);
   }

   public NetworkStatus getStatus()
   {
      return status;
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      if (!registered)
         return;
      if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
         {
            return;
         }
      // DeviceInfo's check comes first. The broadcast's no-connectivity extra only decides the
      // result when DeviceInfo reports a connection, and a missing extra counts as connected.
      if (!DeviceInfo.isNetworkConnected())
      {
         status = NetworkStatus.NOT_CONNECTED;
      }
      else
      {
         boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
         status = noConnectivity ? NetworkStatus.NOT_CONNECTED : NetworkStatus.CONNECTED;
      }
      Logger.debugCaller("Network status changed: " + status);
      // Posted before the listeners run. After the status has been computed it is never UNKNOWN
      // here.
      EventBus.getDefault().post(new Events.LoadEvent(status == NetworkStatus.CONNECTED));

      // Notify from a copy of the listeners so the set may change meanwhile
      HashSet<NetworkStatusListener> listenersCopy = new HashSet<NetworkStatusReceiver.NetworkStatusListener>(listeners);
      for (NetworkStatusListener listener : listenersCopy)
      {
         listener.onNetworkStatusChanged(status);
      }
   }
}

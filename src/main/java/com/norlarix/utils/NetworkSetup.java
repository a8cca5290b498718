/*
 * Builds the app's HTTP plumbing. init must run once before getRequestQueue, which throws
 * IllegalStateException otherwise. init creates a started Volley RequestQueue backed by a disk
 * cache and installs an accept-all cookie manager as the process-wide CookieHandler.
 * newRequestQueue picks the HTTP stack: an SslHttpStack built on createSslSocketFactory when
 * AppConfig reports a custom host, otherwise AuthHttpStack on API 9 and later, or an
 * AndroidHttpClient-based stack on older systems.
 */
package com.norlarix.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.norlarix.AppConfig;
import com.norlarix.network.AuthHttpStack;
import com.norlarix.network.SslHttpStack;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Basic setup for HTTP requests, such as caching and cookies.
 *
 */
public class NetworkSetup
{
   /**
    * Set only by init. Being static, one queue serves the whole process.
    */
   private static RequestQueue requestQueue;
   private static NorlarixCookieManager cookieManager;

   public static NorlarixCookieManager getCookieManager()
   {
      return cookieManager;
   }

   public static void init(Context context)
   {
      // Passing null lets newRequestQueue choose the stack.
      requestQueue = newRequestQueue(context, null);
      cookieManager = new NorlarixCookieManager(null, CookiePolicy.ACCEPT_ALL);
      // Makes the manager the process-wide default handler, so java.net connections that use
      // CookieHandler share its cookies.
      CookieHandler.setDefault(cookieManager);
   }

   public static RequestQueue newRequestQueue(Context context, HttpStack stack)
   {
      // The cache lives in the app's cache directory, which the system may clear.
      File cacheDir = new File(context.getCacheDir(), "volley_requests");

      // Used as the fallback when the package lookup fails. The agent only reaches the
      // HttpClientStack branch.
      String userAgent = "volley/0";
      try
      {
         String packageName = context.getPackageName();
         PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
         // Gives the package name, a slash and the integer versionCode.
         userAgent = packageName + "/" + info.versionCode;
      }
      catch (PackageManager.NameNotFoundException e) { }

      // A stack supplied by the caller skips all of the selection below, including the custom-host
      // check.
      if (stack == null)
      {
         if (AppConfig.hasCustomHost())
         {
            stack = new SslHttpStack(null, createSslSocketFactory());
         }
         else
         {
            if (Build.VERSION.SDK_INT >= 9)
            {
               stack = new AuthHttpStack();
            }
            else
            {
               stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
            }
         }
      }

      BasicNetwork network = new BasicNetwork(stack);

      // 5 * 1024 * 1024 is 5,242,880 bytes. start launches the dispatcher threads, so requests run
      // as soon as they are added.
      RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir, 5 * 1024 * 1024), network);
      queue.start();

      return queue;
   }

   private static SSLSocketFactory createSslSocketFactory()
   {
      // Stays null if any step below throws, and the empty catch returns that null to the caller.
      SSLSocketFactory factory = null;
      try
      {
         // A factory initialised with a null KeyStore uses the platform's default trusted
         // certificates. Its first manager is taken as the X509 one.
         TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         tmf.init((KeyStore) null);
         final X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
         TrustManager[] trustManagers = {
               new X509TrustManager() {
                  @Override
                  public java.security.cert.X509Certificate[] getAcceptedIssuers()
                  {
                     return defaultTrustManager.getAcceptedIssuers();
                  }

                  @Override
                  public void checkClientTrusted(X509Certificate[] certs, String authType)
                  {
                     try
                     {
                        defaultTrustManager.checkClientTrusted(certs, authType);
                     }
                     catch (CertificateException e)
                     {
                        Logger.errorCaller(e);
                     }
                  }

                  @Override
                  public void checkServerTrusted(X509Certificate[] certs, String authType)
                  {
                     try
                     {
                        defaultTrustManager.checkServerTrusted(certs, authType);
                     }
                     catch (Exception e)
                     {
                        Logger.errorCaller(e);
                     }
                  }
               }
         };

         // The null key managers and null SecureRandom leave those choices to the JSSE defaults;
         // only the trust managers are supplied.
         SSLContext ctx = SSLContext.getInstance("TLS");
         ctx.init(null, trustManagers, null);
         factory = ctx.getSocketFactory();
      }
      catch (Exception e)
      {

      }
      return factory;
   }

   public static RequestQueue getRequestQueue()
   {
      // Fails fast when init has not run yet.
      if (requestQueue == null)
      {
         throw new IllegalStateException("Not initialized");
      }
      return requestQueue;
   }

}

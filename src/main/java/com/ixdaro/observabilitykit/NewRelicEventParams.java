/*
 * Builds attribute maps and forwards them to the New Relic Android agent as custom events,
 * breadcrumbs, HTTP transactions and network failures. Create makes an object and keeps it in a
 * static list until Destroy removes it. Callers fill it with the Put methods and pass GetMap's
 * result as the Object argument of the static senders, which cast it back to HashMap.
 */
package com.ixdaro.observabilitykit;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.util.NetworkFailure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NewRelicEventParams
{
  HashMap<String, Object> m_Map = new HashMap<String, Object>();
  /**
   * Keeps each object made by Create reachable until Destroy removes it, matching by equals, which
   * here is identity.
   */
  static ArrayList<Object> instances = new ArrayList<Object>();

  public static NewRelicEventParams Create()
  {
    NewRelicEventParams params = new NewRelicEventParams();
    instances.add(params);
    return params;
  }

  public static void Destroy(Object params)
  {
    instances.remove(params);
  }

  public static void SendNewRelicEvent(String eventType, String eventName, Object attributes)
  {
    // attributes must be a HashMap, such as the one from GetMap, or the cast throws
    // ClassCastException.
    NewRelic.recordCustomEvent(eventType, eventName, (HashMap)attributes);
  }

  public static boolean SendBreadcrumb(String name, Object attributes)
  {
    return NewRelic.recordBreadcrumb(name, (HashMap)attributes);
  }

  public static void noticeHTTPTransaction(String url, String httpMethod, int statusCode, long startTime, long endTime, long bytesSent, long bytesReceived, String responseBody, Object params)
  {
    HashMap sourceMap = (HashMap)params;
    // Only string-valued entries are forwarded to the agent
    HashMap<String, String> stringParams = new HashMap<String, String>();
    Iterator iterator = sourceMap.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      // Given {"user":"ann","count":3}, only user=ann is copied; a String value under a non-String
      // key makes the key cast throw.
      if (entry.getValue() instanceof String)
        stringParams.put((String)entry.getKey(), (String)entry.getValue());
    }
    NewRelic.noticeHttpTransaction(url, httpMethod, statusCode, startTime, endTime, bytesSent, bytesReceived, responseBody, stringParams);
  }

  public static void noticeNetworkFailure(String url, String httpMethod, long startTime, long endTime, int errorCode)
  {
    NewRelic.noticeNetworkFailure(url, httpMethod, startTime, endTime, NetworkFailure.fromErrorCode(errorCode));
  }

  public Map<String, Object> GetMap()
  {
    // Returns the live map, so later Put or Clear calls change what the caller holds.
    return this.m_Map;
  }

  public void Clear()
  {
    this.m_Map.clear();
  }

  /**
   * Afterwards m_Map is null and every other instance method throws NullPointerException, so call
   * this last.
   */
  public void Dispose()
  {
    this.m_Map.clear();
    this.m_Map = null;
  }

  public void PutBool(String key, boolean value)
  {
    this.m_Map.put(key, value);
  }

  public void PutByte(String key, int value)
  {
    // The int is boxed as Integer, not Byte.
    this.m_Map.put(key, value);
  }

  public void PutChar(String key, char value)
  {
    this.m_Map.put(key, value);
  }

  public void PutDouble(String key, double value)
  {
    this.m_Map.put(key, value);
  }

  public void PutFloat(String key, float value)
  {
    this.m_Map.put(key, value);
  }

  public void PutInt(String key, int value)
  {
    this.m_Map.put(key, value);
  }

  public void PutLong(String key, long value)
  {
    this.m_Map.put(key, value);
  }

  public void PutShort(String key, short value)
  {
    this.m_Map.put(key, value);
  }

  public void PutString(String key, String value)
  {
    this.m_Map.put(key, value);
  }

  public void RemoveKey(String key)
  {
    this.m_Map.remove(key);
  }
}

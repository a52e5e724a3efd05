/*
 * Checks that NewRelicEventParams turns game calls into New Relic analytics records. Each test
 * starts a fresh analytics controller with a SharedPreferences attribute store and a
 * NullAgentImpl, makes its calls, and then reads back what was queued in its JSON form. Shutting
 * the controller down and clearing the task queue after each test keeps one test's records out of
 * the next.
 */
package com.ixdaro.observabilitykit;

import com.newrelic.agent.android.AgentConfiguration;
import com.newrelic.agent.android.NullAgentImpl;
import com.newrelic.agent.android.TaskQueue;
import com.newrelic.agent.android.analytics.AnalyticsControllerImpl;
import com.newrelic.agent.android.analytics.AnalyticsEvent;
import com.newrelic.agent.android.stores.SharedPrefsAnalyticsAttributeStore;
import com.newrelic.com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class NewRelicEventParamsTest
{
    @Before
    public void startAnalytics()
    {
        AgentConfiguration configuration = new AgentConfiguration();
        configuration.setAnalyticsAttributeStore( new SharedPrefsAnalyticsAttributeStore( RuntimeEnvironment.getApplication() ) );
        // The controller is set up before any test code runs, so each Send call in a test lands in
        // this controller's event queue.
        AnalyticsControllerImpl.initialize( configuration, new NullAgentImpl() );
    }

    @After
    public void stopAnalytics()
    {
        AnalyticsControllerImpl.shutdown();
        // TaskQueue is static, so without this step the size checked in the HTTP test would also
        // count entries left by earlier tests.
        TaskQueue.clear();
    }

    /**
     * Copies the queued events, each as its JSON form, in queue order, so tests can index them by
     * send order and check field names as they would be sent.
     */
    private static List<JsonObject> queued()
    {
        List<JsonObject> events = new ArrayList<JsonObject>();
        for ( AnalyticsEvent event : AnalyticsControllerImpl.getInstance().getEventManager().getQueuedEvents() )
        {
            events.add( event.asJsonObject() );
        }
        return events;
    }

    @Test
    public void customEventsCarryTheParams()
    {
        NewRelicEventParams params = NewRelicEventParams.Create();
        params.PutString( "stage", "1-3" );
        params.PutInt( "score", 1200 );
        params.PutBool( "cleared", true );
        // The map is passed at each send, so the three events record the params as they stood at
        // that moment: all three keys, then without stage, then none.
        NewRelicEventParams.SendNewRelicEvent( "GameEvent", "StageClear", params.GetMap() );

        params.RemoveKey( "stage" );
        NewRelicEventParams.SendNewRelicEvent( "GameEvent", "StageRetry", params.GetMap() );

        params.Clear();
        NewRelicEventParams.SendNewRelicEvent( "GameEvent", "Quit", params.GetMap() );
        NewRelicEventParams.Destroy( params );

        List<JsonObject> events = queued();
        // There is one event per send, and event 0 still holds stage after the later RemoveKey and
        // Clear, so each event keeps its own copy of the attributes.
        assertEquals( 3, events.size() );
        JsonObject clear = events.get( 0 );
        assertEquals( "Custom", clear.get( "category" ).getAsString() );
        assertEquals( "GameEvent", clear.get( "eventType" ).getAsString() );
        assertEquals( "StageClear", clear.get( "name" ).getAsString() );
        assertEquals( "1-3", clear.get( "stage" ).getAsString() );
        assertEquals( 1200, clear.get( "score" ).getAsInt() );
        assertTrue( clear.get( "cleared" ).getAsBoolean() );

        // Event 1 was sent after RemoveKey and event 2 after Clear, so each one lacks what had
        // been removed while keeping its own name.
        assertFalse( events.get( 1 ).has( "stage" ) );
        assertEquals( 1200, events.get( 1 ).get( "score" ).getAsInt() );
        assertFalse( events.get( 2 ).has( "score" ) );
        assertEquals( "Quit", events.get( 2 ).get( "name" ).getAsString() );
    }

    @Test
    public void breadcrumbIsQueued()
    {
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put( "screen", "shop" );
        // SendBreadcrumb reports success as a boolean, and each entry of the attribute map becomes
        // a top-level JSON field of the breadcrumb event.
        assertTrue( NewRelicEventParams.SendBreadcrumb( "OpenShop", attributes ) );
        JsonObject breadcrumb = queued().get( 0 );
        assertEquals( AnalyticsEvent.EVENT_TYPE_MOBILE_BREADCRUMB, breadcrumb.get( "eventType" ).getAsString() );
        assertEquals( "shop", breadcrumb.get( "screen" ).getAsString() );
    }

    @Test
    public void httpTransactionAndNetworkFailureReachTheTaskQueue()
    {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put( "X-Request-Id", "42" );
        params.put( "retries", 2 );
        NewRelicEventParams.noticeHTTPTransaction( "https://api.example.com/login", "POST", 200, 1000, 1200, 64, 512, "", params );
        NewRelicEventParams.noticeNetworkFailure( "https://api.example.com/login", "POST", 1000, 1200, -1001 );
        // Each of the two network calls is expected to add exactly one entry to the static
        // TaskQueue, which is why the queue is cleared after every test.
        assertEquals( 2, TaskQueue.size() );
    }
}

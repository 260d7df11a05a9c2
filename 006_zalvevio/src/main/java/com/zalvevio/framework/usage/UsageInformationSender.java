/*
 * Buffers usage events in a bounded in-memory queue and uploads them as one JSON batch by HTTPS
 * PUT: on a fixed-rate schedule, when the queue nears full, and once more at workbench exit. One
 * shared instance is created lazily. Its constructor builds the queue and tries to load the user's
 * collection preference, which works only once the workbench has finished launching, so each later
 * call to sendUsageInformation retries it. A send takes the whole queue and leaves an empty one in
 * its place. A failed batch goes back ahead of newer events, and repeated failures stop further
 * sends.
 */
package com.zalvevio.framework.usage;

import com.zalvevio.api.base.license.LicenseManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.clc.framework.Policy;
import com.zalvevio.api.free.workbench.ExitListener;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.network.WebServerEnvironmentManager;
import com.zalvevio.framework.usage.event.UsageInformationEvent;
import com.zalvevio.framework.usage.event.UsageInformationEventCollection;
import com.zalvevio.plugins.preferences.ProxyPreference;
import com.zalvevio.plugins.preferences.UsageInformationCollectionPreference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;

public class UsageInformationSender {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.LifeCycle, UsageInformationSender.class);  
    /**
     * Once 200 events are held, each new one evicts the oldest, because CircularFifoQueue drops
     * its head when full.
     */
    private static final int QUEUE_SIZE = 200;
    /**
     * An early send is wanted once fewer than 100 slots are free, that is, at 101 or more queued
     * events.
     */
    private static final int MINIMUM_AVAILABLE_QUEUE = 100;
    private static final int SECONDS_PER_MINUTE = 60;
    private static final int ONE_MINUTE = SECONDS_PER_MINUTE * 1;
    private static final int THIRTY_MINUTES = SECONDS_PER_MINUTE * 30;
    private static final int RETRIES = 3;
    /**
     * Ten seconds; a batch that fails all three tries spends 20 seconds sleeping, since there is
     * no sleep after the last try.
     */
    private static final long MILLISECONDS_TO_WAIT_BETWEEN_RETRIES = 1000 * 10;
    /**
     * Upper bound on how long exit() blocks waiting for the final send.
     */
    private static final long MINIMUM_SECONDS_FOR_SENDING_ON_EXIT = 4;
    private static final int CONNECTION_TIMEOUT_MILLISECONDS = 60000;
    /**
     * Early sends for a nearly full queue are requested only while at most one batch in a row has
     * failed.
     */
    private static final int MAXIMUM_FAILED_SENDS_FOR_SCHEDULING_NEW_SENDS = 1;
    /**
     * sendEvents shuts the executor down when this many batches in a row have failed, and
     * prepareExit skips its final send at this count.
     */
    private static final int MAXIMUM_FAILED_SENDS_TO_STOP_SENDING = 4;
    private static final String LOGSTASH_PROTOCOL = "https";
    private static final int LOGSTASH_PORT = 443;
    private static final String USERNAME =  "usageInformation";
    private static final String PASSWORD =  "<PASSWORD>";
    private static final String JSON_CONTENT_TYPE = "application/json";
    /**
     * Resolved once, during class initialization, so host and timing are fixed for the life of the
     * process.
     */
    private static final UsageInformationServerEnvironment SERVER_ENVIRONMENT = setupServerEnvironment();
    /**
     * Becomes true only after the preference has loaded; until then events are queued but
     * sendEvents returns without sending.
     */
    private AtomicBoolean initiated = new AtomicBoolean(false);
    /**
     * Volatile because getEventsFromQueue and reinsertEventsIntoQueue replace the reference while
     * other threads keep adding; each value is a synchronized wrapper around a 200-slot circular
     * queue.
     */
    private volatile Collection<UsageInformationEvent> eventQueue;  
    private UsageInformationCollectionPreference userPreference;
    private ScheduledExecutorService scheduledExecutor;
    private final HttpClientFactory httpClientFactory;
    private final ObjectMapper jsonMapper =                  
            new ObjectMapper();
    
    /**
     * Count of consecutive failed batches, reset to 0 by any successful send.
     */
    private AtomicInteger failedSendsSinceLastSuccess = new AtomicInteger(0);
    
    
    /**
     * The holder class is initialized on the first call, so the sender and its executor are
     * created only when first needed.
     */
    public static UsageInformationSender getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    /**
     * The dev entry waits 10 seconds and then sends every 60 seconds; staging and prod wait 1800
     * seconds both before the first send and between sends; which one applies is left to
     * resolveEnvironment.
     */
    private static UsageInformationServerEnvironment setupServerEnvironment() {
        WebServerEnvironmentManager<UsageInformationServerEnvironment> manager = WebServerEnvironmentManager.create();
        manager.withDevEnvironment(UsageInformationServerEnvironment.create("dev.telemetry.example", 10, ONE_MINUTE))
            .withStagingEnvironment(UsageInformationServerEnvironment.create("staging.telemetry.example", THIRTY_MINUTES, THIRTY_MINUTES))
            .withProdEnvironment(UsageInformationServerEnvironment.create("telemetry.example", THIRTY_MINUTES, THIRTY_MINUTES));

        return manager.resolveEnvironment();
    }

    private static class InstanceHolder {

        static final UsageInformationSender INSTANCE = new UsageInformationSender(new DefaultHttpClientFactory());
    }
    
    /**
     * Builds the HTTP client for each batch; the package-private constructor accepts any
     * implementation in place of the default.
     */
    public interface HttpClientFactory {
        CloseableHttpClient create(String hostName);
    }
        
    /**
     * The queue must exist before the initialization attempt, which may clear it.
     */
    UsageInformationSender(HttpClientFactory httpClientFactory) {
        this.httpClientFactory = httpClientFactory;
        initializeQueue();
        attemptInitializationIfNecessary();
    }
    
    /**
     * Called once per batch; with no registration settings the result is "NOID" plus the current
     * UTC epoch seconds, so it differs between batches.
     */
    private static String getInstallationId() {
        Properties reg = PersistenceFactory.getLocalSettingsManager().getRegistrationSettings(WorkbenchManager.getSharedInstance());
        LicenseManager licenseManager = WorkbenchManager.getSharedInstance().getLicenseManager();
        if (reg != null) {
            if (licenseManager.isEvaluation()) {
                return (String) reg.get("trial_id");
            } else {
                return (String) reg.get("id");
            }        
        }
        return "NOID" + LocalDateTime.now().toEpochSecond(ZoneOffset.UTC);    
    }
    
    private void initializeQueue() {
        eventQueue = Collections.synchronizedCollection(new CircularFifoQueue<>(QUEUE_SIZE));
    }
    
    /**
     * The unlocked check is a fast path; the second check under the lock makes scheduling and the
     * exit listener happen at most once. A null preference leaves initiated false, so a later call
     * tries again, while a disabled preference marks it initiated, clears the queue and schedules
     * nothing.
     */
    private void attemptInitializationIfNecessary() {
        if (initiated.get()) {
            return;
        }
        
        synchronized (this) {
            if (!initiated.get()) {
                loadUserPreference();
                if (userPreference == null) {
                    LOGGER.debug("UserPreference could not be initiated");
                } else {
                    LOGGER.debug("UserPreference initiated");
                    if (userPreference.isUsageInformationCollectionEnabled()) {
                        schedulePeriodicSend();
                        setupSendOnExit();
                    } else {
                        eventQueue.clear();
                    }
                    initiated.set(true);
                }
            }
        }
    }
    
    private void loadUserPreference() {
        WorkbenchManager workbenchManager = WorkbenchManager.getSharedInstance();
        
        // While launching, the lookup is skipped and userPreference stays null.
        if (!workbenchManager.isLaunching()) {
            userPreference = (UsageInformationCollectionPreference) workbenchManager.getPreferenceManager().getPluginById("usage_tracking_preference");
        }
    }
    
    private void setupSendOnExit() {
        WorkbenchManager.getSharedInstance().addExitListener(new ExitListener() {
            private Future<?> resultOfSending;
            
            @Override
            public void prepareExit() { 
                
                // The submit has to come before shutdownExecutor, as a shut-down executor rejects
                // new tasks; shutdown still lets already submitted sends finish.
                if (failedSendsSinceLastSuccess.get() < MAXIMUM_FAILED_SENDS_TO_STOP_SENDING) {                  
                    resultOfSending = scheduleSendNow();       
                }
                shutdownExecutor();         
            }

            @Override
            public void exit() {
                try {
                    //block until we either have successfully sent,
                    //have given up, or time has run out
                    if (resultOfSending != null) {
                        // Waits at most 4 seconds; a timeout or failure is ignored and exit
                        // continues.
                        resultOfSending.get(MINIMUM_SECONDS_FOR_SENDING_ON_EXIT, TimeUnit.SECONDS); 
                    }    
                } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                    //Can't do anything here, and we don't care, because
                    //we are exiting anyway
                }
            }
        });
    }
    
    private void schedulePeriodicSend() {
        // One thread runs every send, scheduled or submitted, so two batches are never taken or
        // re-queued at the same time.
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutor.scheduleAtFixedRate(this::sendEvents, SERVER_ENVIRONMENT.getSecondsBeforeFirstSend(), SERVER_ENVIRONMENT.getSecondsBetweenSends(), TimeUnit.SECONDS);     
    }
    
    private Future<?> scheduleSendNow() {
        return scheduledExecutor.submit(this::sendEvents);
    }
    
    private void shutdownExecutor() {
        if (scheduledExecutor != null) {
            scheduledExecutor.shutdown();
        }
    }
    
    /**
     * Events are queued even before initialization, so those gathered during launch are kept, up
     * to 200, for the first send; when collection is not allowed, anything already queued is
     * dropped.
     */
    void sendUsageInformation(Collection<UsageInformationEvent> events) {  
        if (isLoggingAllowed()) {   
            eventQueue.addAll(events); 
            if (initiated.get()) {
                // userPreference is non-null here, since initiated is set only after it has
                // loaded.
                if (userPreference.isUsageInformationCollectionEnabled() && Policy.getInstance().getPolicyEntryAllowed("usage_information_collection")) {
                    scheduleSendIfQueueIsCloseToFull();
                }
            }           
        } else {
            if (!eventQueue.isEmpty()) {
                eventQueue.clear();
            }
        }
    }
    
    /**
     * Runs the initialization attempt first, so the checks below see the latest state.
     */
    private boolean isLoggingAllowed() {
        attemptInitializationIfNecessary();
        return  Policy.getInstance().getPolicyEntryAllowed("usage_information_collection") &&
                (!initiated.get() || userPreference.isUsageInformationCollectionEnabled()) &&
                failedSendsSinceLastSuccess.get() <= MAXIMUM_FAILED_SENDS_TO_STOP_SENDING;     
    }
    
    private void scheduleSendIfQueueIsCloseToFull() { 
        // With 150 queued, 200 - 150 = 50 is below 100, so a send is submitted if failures are at
        // most 1.
        if (QUEUE_SIZE - eventQueue.size() < MINIMUM_AVAILABLE_QUEUE && failedSendsSinceLastSuccess.get() <= MAXIMUM_FAILED_SENDS_FOR_SCHEDULING_NEW_SENDS) {
            scheduleSendNow();
        }
    }
      
    private void sendEvents() {
        if (!initiated.get() || eventQueue.isEmpty()) {
            return;
        }
        
        Collection<UsageInformationEvent> events = null;
        boolean sendingSucceeded = false;
        
        // A fresh client per batch, closed by try-with-resources; events is assigned only after it
        // exists, so finally re-queues only a batch actually taken.
        try (CloseableHttpClient httpClient = httpClientFactory.create(SERVER_ENVIRONMENT.getHostName())) {
            events = getEventsFromQueue();
            
            if (!events.isEmpty()) {
                // A serialization failure is an IOException, so it lands in the catch and the
                // batch is re-queued.
                String json = jsonMapper.writeValueAsString(createBulkData(events)); 
                
                int tries = 0;
                // tries goes 1, 2, 3 through the post-increment; sleeps follow only the first and
                // second failed try.
                while (tries++ < RETRIES) {
                    sendingSucceeded = sendBulkData(httpClient, json);
                    if (sendingSucceeded) {
                        break;
                    }     
                    
                    if (tries < RETRIES) {
                        try {
                            Thread.sleep(MILLISECONDS_TO_WAIT_BETWEEN_RETRIES);
                        } catch (InterruptedException ex) {  }
                    }
                }
            }
        } catch (IOException ex) {
            LOGGER.info("Sending usage information failed", ex);
        } finally {          
            if (events != null && !events.isEmpty()) {
                if (!sendingSucceeded) {
                    reinsertEventsIntoQueue(events);
                    // Reaching the limit stops the periodic schedule; events already queued stay
                    // in memory.
                    if (failedSendsSinceLastSuccess.incrementAndGet() >= MAXIMUM_FAILED_SENDS_TO_STOP_SENDING) {
                        shutdownExecutor();
                    }
                } else {
                    failedSendsSinceLastSuccess.set(0);
                }
            }
        }
    }
      
    private UsageInformationEventCollection createBulkData(Collection<UsageInformationEvent> events) {
        return new UsageInformationEventCollection(getInstallationId(), events);    
    }
    
    private boolean sendBulkData(CloseableHttpClient httpClient, String json) {
        String url = LOGSTASH_PROTOCOL + "://" + SERVER_ENVIRONMENT.getHostName() + ':' + LOGSTASH_PORT + '/';
        HttpPut request = new HttpPut(url);
        request.addHeader(HttpHeaders.CONTENT_TYPE, JSON_CONTENT_TYPE);
        
        try {
            request.setEntity(createHttpEntity(json));
            CloseableHttpResponse response = httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            
            // Only status 200 counts as success; any other code, including other 2xx codes, leads
            // to a retry.
            if (statusCode == HttpStatus.SC_OK) {
                return true;
            }
            
            LOGGER.info("Sending usage information failed with status code " + statusCode); 
        } catch (IOException ex) {
            LOGGER.info("Sending usage information failed: " + ex.getMessage()); 
        }       
        
        return false;
    }
    
    private static HttpEntity createHttpEntity(String json) throws IOException {
        StringEntity entity = new StringEntity(json, StandardCharsets.UTF_8);
        entity.setContentType(JSON_CONTENT_TYPE);
        return entity;
    }
   
    private Collection<UsageInformationEvent> getEventsFromQueue() {          
        // Swaps the reference instead of copying, so events added afterwards go to the new queue
        // and the old one becomes the batch.
        Collection<UsageInformationEvent> copyOfQueue = eventQueue;
        initializeQueue();
        return copyOfQueue;
    }
    
    private void reinsertEventsIntoQueue(Collection<UsageInformationEvent> events) {
        synchronized (eventQueue) {
            // The failed batch goes in front of newer events to keep send order; because the queue
            // keeps only the last 200 added, 150 failed plus 80 newer events loses the 30 oldest
            // failed ones.
            if (eventQueue.isEmpty()) {
                eventQueue.addAll(events);
            } else {
                Collection<UsageInformationEvent> newestEvents = eventQueue;
                initializeQueue();
                eventQueue.addAll(events);
                eventQueue.addAll(newestEvents);
            }
            // Runs before the failure counter is incremented, so it sees the count from earlier
            // batches; on the second failure in a row it reads 1 and may still submit another
            // send.
            scheduleSendIfQueueIsCloseToFull();  
        }    
    }
    
    /**
     * Sets a 60-second connect timeout, basic credentials scoped to the host on port 443, and
     * whatever proxy settings ProxyPreference adds to the same builder and provider.
     */
    private static class DefaultHttpClientFactory implements HttpClientFactory {
        @Override
        public CloseableHttpClient create(String hostName) {
            HttpClientBuilder clientBuilder = HttpClientBuilder.create();
            RequestConfig.Builder reqConfBuilder = RequestConfig.custom();
            CredentialsProvider credsProvider = new BasicCredentialsProvider();

            reqConfBuilder.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);

            credsProvider.setCredentials(new AuthScope(hostName, LOGSTASH_PORT),
                 new UsernamePasswordCredentials(USERNAME, PASSWORD));

            ProxyPreference.addProxyInformation(reqConfBuilder, credsProvider);

            clientBuilder.setDefaultCredentialsProvider(credsProvider);
            clientBuilder.setDefaultRequestConfig(reqConfBuilder.build());

            return clientBuilder.build();
        }
    }
}

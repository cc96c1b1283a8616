/*
 * Finds locally stored survey answers the server has not yet acknowledged and uploads them,
 * keeping a network state survey for each response instance that records each answer's upload
 * outcome. getDataNeedingSync walks the stored response keys, loads or creates the network state
 * for each, skips keys that needUpload rejects, and builds sparse surveys holding only answers
 * whose current version is not acknowledged. sync then sends the answer set for each key before
 * its answers, records each response code into the network state, and saves that state once per
 * key. getInstance hands out one shared instance and rebuilds it when storage is marked dirty,
 * which drops the cached network state map.
 */
package com.zenlavo.pollingsdk.sync;

import android.content.Context;

import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.model.Answer;
import com.zenlavo.pollingsdk.model.AnswerChoice;
import com.zenlavo.pollingsdk.model.AnswerSet;
import com.zenlavo.pollingsdk.model.ImageRef;
import com.zenlavo.pollingsdk.network.Network;
import com.zenlavo.pollingsdk.network.NetworkResponse;
import com.zenlavo.pollingsdk.rmodel.NAnswer;
import com.zenlavo.pollingsdk.rmodel.NAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;
import com.zenlavo.pollingsdk.utils.Logger;

import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UploadSyncProcess extends SyncProcess {


    /**
     * Concatenating the Class object appends its toString form, so the tag is the prefix followed
     * by "class " and the fully qualified class name.
     */
    private static final String TAG = "CVT_Polling" + UploadSyncProcess.class;
    /**
     * Renders DATE choice values as day/month/four-digit year in getConvertToServerAnswers.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Renders TIME choice values on a 24-hour clock, so half past two in the afternoon becomes
     * 14:30.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    /**
     * Shared instance, replaced by getInstance whenever it is null or its storage has been marked
     * dirty.
     */
    private static UploadSyncProcess instance = null;

    //Network state survey per response instance
    private Map<ResponseInstanceKey,RSurvey<NAnswerSet,NAnswer>> networkStateSurvey;

    /**
     * The network state map starts empty and is filled lazily by addNetworkStorageIfNeeded as keys
     * are visited.
     */
    private UploadSyncProcess(Context context) throws MalformedURLException {
        super(context);
        networkStateSurvey = new HashMap<ResponseInstanceKey, RSurvey<NAnswerSet, NAnswer>>();
    }

    /**
     * Synchronized so concurrent callers cannot build two instances. The context is pushed into
     * the storage manager on every call, so a reused instance works with the caller's current
     * context.
     */
    public static synchronized UploadSyncProcess getInstance(Context context) throws MalformedURLException {
        if (Logger.V) {
            Logger.v(TAG, "LifeCyle UploadSyncProcess Instance: " + System.identityHashCode(instance));
        }
        if (instance == null || instance.isDirtyStorage()) {
            if (Logger.V) {
                Logger.v(TAG, "DirtyStorage");
            }
            instance = new UploadSyncProcess(context);
        }
        instance.storageManager.setContext(context);
        return instance;
    }

    /**
     * Not synchronized; it only sets the flag, and the next getInstance call builds a fresh
     * instance whose network states are reloaded from storage.
     */
    public static void dirtyInstance(){
        if (instance != null){
            instance.setDirtyStorage(true);
        }
    }

    /**
     * Looks in the in-memory map first, then in the stored JSON, and finally creates an empty
     * survey. After it returns, the map always holds an entry for the key.
     */
    private synchronized void addNetworkStorageIfNeeded(ResponseInstanceKey responseInstanceKey) {
        RSurvey<NAnswerSet, NAnswer> existing = networkStateSurvey.get(responseInstanceKey);
        if (existing == null) {
            //See if there is an existing Network State File
            String nSurveyJson = storageManager.getNSurvey(responseInstanceKey);
            RSurvey<NAnswerSet, NAnswer> nSurvey = null;
            if (nSurveyJson != null) {
                nSurvey = JSONHelper.parseRSurvey(nSurveyJson);
            }
            //Initialize a new Network State File if one didn't exist.
            if (nSurvey == null) {
                // Reached both when no stored file exists and when parsing returned null.
                nSurvey = new RSurvey<NAnswerSet, NAnswer>(responseInstanceKey.getSurveyId());
            }
            networkStateSurvey.put(responseInstanceKey, nSurvey);
        }
    }


    /**
     * Returns only keys with at least one unacknowledged answer. For example, if answer A has
     * version 2 acknowledged at version 2 and answer B has version 3 acknowledged at version 2,
     * only B goes into the sparse survey. Answers with a null version are never selected.
     */
    public Map<ResponseInstanceKey,RSurvey<RAnswerSet, RAnswer>> getDataNeedingSync() {

        Collection<ResponseInstanceKey> answers = storageManager.getResponseKeys();
        Map<ResponseInstanceKey,RSurvey<RAnswerSet, RAnswer>> sparseSurveys = new HashMap<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>>();
        for (ResponseInstanceKey key : answers) {
            if (Logger.V) {
                Logger.v(TAG, "getDataNeedingSync: Testing For Sync: survey id - " + key.getSurveyId());
            }
            boolean needSurvey = false;
            RSurvey<NAnswerSet, NAnswer> nSurvey = networkStateSurvey.get(key);
            if (nSurvey == null) {
                addNetworkStorageIfNeeded(key);
                nSurvey = networkStateSurvey.get(key);
            }
            // Cheap timestamp and failure check that avoids parsing the answers file when nothing
            // has changed.
            if (!needUpload(key, nSurvey)) {
                if (Logger.V) {
                    Logger.v(TAG, "getDataNeedingSync: NSurvey does not need upload: " + nSurvey.getId());
                }
                continue; //Nothing to do here if the survey doesn't need upload.
            }
            //Lets get back the Survey
            RSurvey<RAnswerSet, RAnswer> rSurvey = null;
            String rSurveyJson = storageManager.getRSurvey(key);
            if (rSurveyJson != null) {
                rSurvey = JSONHelper.parseRSurvey(rSurveyJson);
            }
            // A key whose answers file is missing or does not parse is skipped without an entry in
            // the result.
            if (rSurvey != null) {
                //This instance will hold the answers that need to be posted to the server
                RSurvey<RAnswerSet, RAnswer> sparseSurvey = new RSurvey<RAnswerSet, RAnswer>(nSurvey.getId());
                // The sparse survey carries the answer set so syncAnswerSet can submit it
                // alongside the filtered answers.
                sparseSurvey.setAnswerSet(rSurvey.getAnswerSet());
                //Lets go and find all the tasks that need to be executed
                for (RAnswer rAnswer : rSurvey.getAnswers().values()) {
                    NAnswer nAnswer = nSurvey.getAnswer(rAnswer.getId());
                    if (rAnswer.getVersion() != null) {
                        if (nAnswer == null) {
                            // A new entry is marked ANSWERED, not ACKNOWLEDGED, so
                            // hasServerAcknowledged returns false and the answer is queued. It
                            // lives only in memory until syncAnswers stores the network state.
                            nAnswer = new NAnswer(rAnswer.getId());
                            nAnswer.setState(NAnswer.NETWORK_STATE.ANSWERED);
                            nSurvey.putAnswer(nAnswer);
                        }
                        boolean serverAcknowledged = hasServerAcknowledged(nAnswer, rAnswer);
                        if (Logger.V) {
                            Logger.v(TAG, String.format("getDataNeedingSync: serverAcknowledged = %s for answer = %s ", serverAcknowledged, rAnswer));
                        }
                        //We have an answer that needs to be uploaded
                        if (!serverAcknowledged) {
                            // Lets do the sync
                            sparseSurvey.putAnswer(rAnswer);
                            if (Logger.V) {
                                Logger.v(TAG, "getDataNeedingSync: putting answer in for: " + rAnswer);
                            }
                            needSurvey = true;
                        } else {
                            if (Logger.V) {
                                Logger.v(TAG, "getDataNeedingSync: not syncing answer in for: " + rAnswer);
                            }
                        }
                    }
                }
                // needSurvey is reset for each key, so a key is added only if one of its own
                // answers needs upload.
                if (needSurvey) {
                    sparseSurveys.put(key,sparseSurvey);
                }
            }
        }
        return sparseSurveys;
    }


    /**
     * Upload is needed when the answers file changed after the network file, for example at 100000
     * ms against 90000 ms. Otherwise it is needed only if a FATAL_FAILED answer exists and the
     * network file is over 20000 ms old, so 25 s qualifies and 15 s does not. Equal timestamps
     * count as no new answers.
     */
    private boolean needUpload(ResponseInstanceKey key,RSurvey<NAnswerSet, NAnswer> nSurvey){
        boolean needUpload = true;
        if (storageManager.getRSurveyLastModified(key) > storageManager.getNSurveyLastModified(key)){
            if (Logger.V) {
                Logger.v(TAG, "needUpload: Has answers since last network file change. survey id = " + nSurvey.getId());
            }
        }
        else if (hasFailedAnswers(nSurvey)){
            Date now = new Date();
            //Retry failed answers only after 20 seconds since the last network state change
            if (now.getTime() - storageManager.getNSurveyLastModified(key) > 20 * 1000){
                if (Logger.V) {
                    Logger.v(TAG, "needUpload: Has failed answers and retry time exceeded. Going to retry: " + nSurvey.getId());
                }
            } else {
                needUpload = false;
                if (Logger.V) {
                    Logger.v(TAG, "needUpload: Has failed answers. Not retrying yet: " + nSurvey.getId());
                }
            }
        }
        else{
            needUpload = false;
            if (Logger.V) {
                Logger.v(TAG, "needUpload: No answers since last network file changed: " + nSurvey.getId());
            }
        }
        return needUpload;
    }

    /**
     * Stops at the first FATAL_FAILED answer. An empty answer map yields false.
     */
    private boolean hasFailedAnswers(RSurvey<NAnswerSet, NAnswer> nSurvey){
        Collection<NAnswer> nAnswers = nSurvey.getAnswers().values();
        for(NAnswer answer:nAnswers){
            if (answer.getState() == NAnswer.NETWORK_STATE.FATAL_FAILED){
                if (Logger.V) {
                    Logger.v(TAG,"Failed answer present: "+nSurvey.getId());
                }
                return true;
            }
        }
        if (Logger.V) {
            Logger.v(TAG,"NSurvey is has no failures: "+nSurvey.getId());
        }
        return false;
    }

    /**
     * Answer sets for every key are sent before any answers. The result of submitAnswerSet is not
     * checked, so answers are sent whatever that outcome was.
     */
    void sync(Map<ResponseInstanceKey,RSurvey<RAnswerSet, RAnswer>> sparseRSurveys){
        syncAnswerSet(sparseRSurveys);
        syncAnswers(sparseRSurveys);
    }

    /**
     * When the sparse survey has no answer set, one is built from the key's context. The
     * RAnswerSet id is sent as the AnswerSet context, together with its metadata.
     */
    void syncAnswerSet(Map<ResponseInstanceKey,RSurvey<RAnswerSet, RAnswer>> sparseRSurveys){
        for (ResponseInstanceKey responseInstanceKey:sparseRSurveys.keySet()) {
            RSurvey<RAnswerSet, RAnswer> rSurvey = sparseRSurveys.get(responseInstanceKey);
            RAnswerSet rAnswerSet = rSurvey.getAnswerSet();
            if (rAnswerSet == null) {
                rAnswerSet = new RAnswerSet(responseInstanceKey.getContext());
            }
            AnswerSet answerSet = new AnswerSet();
            answerSet.setContext(rAnswerSet.getId());
            answerSet.setMetaData(rAnswerSet.getMetadata());
            Network.submitAnswerSet(answerSet,responseInstanceKey);
        }
    }

    /**
     * Each answer is submitted on its own, and its outcome is written into the cached network
     * state for that key. That state exists for every key returned by getDataNeedingSync, which
     * creates it through addNetworkStorageIfNeeded.
     */
    void syncAnswers(Map<ResponseInstanceKey,RSurvey<RAnswerSet, RAnswer>> sparseRSurveys){
        for (ResponseInstanceKey responseInstanceKey:sparseRSurveys.keySet()) {
            RSurvey<RAnswerSet, RAnswer> rSurvey = sparseRSurveys.get(responseInstanceKey);
            for (RAnswer rAnswer : rSurvey.getAnswers().values()) {
                Answer answer = getConvertToServerAnswers(rAnswer);
                NetworkResponse networkResponse = Network.submitAnswers(rAnswer.getId(), answer,responseInstanceKey);
                RSurvey<NAnswerSet, NAnswer> nSurveyState = networkStateSurvey.get(responseInstanceKey);
                updateNetworkSurveyState(nSurveyState, rAnswer, networkResponse);
            }
            //After we have gone through all the answers lets save the state file
            try {
                // The state is written once per key, after all of that key's answers. A save
                // failure is only logged, and the loop moves on to the next key.
                storageManager.storeNSurvey(responseInstanceKey, JSONHelper.serializeRSurvey(networkStateSurvey.get(responseInstanceKey)));
            } catch (FailedToSave failedToSave) {
                if (Logger.E) {
                    Logger.e(TAG, "failed to save network state." + failedToSave.getMessage(), failedToSave);
                }
            }
        }
    }



    /**
     * Creates the state entry when it is missing. The version is copied only on a 2xx, so a later
     * edit with a new version fails hasServerAcknowledged and is uploaded again. For example, 201
     * gives ACKNOWLEDGED with the version, while 404 or 503 give FATAL_FAILED.
     */
    private void updateNetworkSurveyState(RSurvey<NAnswerSet, NAnswer> nSurveyState, RAnswer rAnswer, NetworkResponse networkResponse) {
        NAnswer nAnswer = nSurveyState.getAnswer(rAnswer.getId());
        if (nAnswer == null){
            nAnswer = new NAnswer(rAnswer.getId());
            nSurveyState.putAnswer(nAnswer);
        }
        int responseCode = networkResponse.getResponseCode();
        // Codes 200 through 299 count as acknowledged. Every other code, including 1xx, 3xx and
        // 5xx, marks the answer FATAL_FAILED, which makes it eligible for the 20-second retry in
        // needUpload.
        if (responseCode >= 300 && responseCode <= 499){
            nAnswer.setState(NAnswer.NETWORK_STATE.FATAL_FAILED);
        }
        else if (responseCode >= 200 && responseCode <= 299){
            nAnswer.setState(NAnswer.NETWORK_STATE.ACKNOWLEDGED);
            nAnswer.setVersion(rAnswer.getVersion());
        }
        else {
            nAnswer.setState(NAnswer.NETWORK_STATE.FATAL_FAILED);
        }
    }

    /**
     * Only SELECTED choices are included, so an answer with none yields an empty choice list. A
     * selected choice with a null value is still sent with its id but no value.
     */
    private static Answer getConvertToServerAnswers(RAnswer rAnswer){
        Answer submitAnswer = new Answer();
        ArrayList<com.zenlavo.pollingsdk.model.AnswerChoice> submitChoices = new ArrayList<AnswerChoice>();
        submitAnswer.setAnswerChoices(submitChoices);
        for (UUID choiceUUID : rAnswer.getChoices().keySet()) {
            RAnswerChoice rAnswerChoice = rAnswer.getAnswerForChoice(choiceUUID);
            if (rAnswerChoice.getState().equals(RAnswerChoice.ANSWER_STATE.SELECTED)){
                AnswerChoice answerChoice =
                        new com.zenlavo.pollingsdk.model.AnswerChoice();
                if (rAnswerChoice.getValue() != null) {
                    String value;
                    // DATE and TIME values go through the shared formatters, IMAGE_UPLOAD sends
                    // the ImageRef URL when available, and every other type uses toString.
                    switch (rAnswerChoice.getChoiceType()) {
                        case DATE:
                            value = DATE_FORMAT.format(rAnswerChoice.getValue());
                            break;
                        case TIME:
                            value = TIME_FORMAT.format(rAnswerChoice.getValue());
                            break;
                        case IMAGE_UPLOAD:
                            if (rAnswerChoice.getValue() instanceof ImageRef) {
                                value = ((ImageRef) rAnswerChoice.getValue()).getUrl();
                            }
                            else {
                                value = rAnswerChoice.getValue().toString();
                            }
                            break;
                        default:
                            value = rAnswerChoice.getValue().toString();
                    }
                    answerChoice.setValue(value);
                }
                answerChoice.setChoiceId(choiceUUID);
                submitChoices.add(answerChoice);
            }
        }
        return submitAnswer;
    }


    /**
     * The caller only invokes this after checking that rAnswer's version is non-null. For example,
     * an answer acknowledged at version 3 but now at version 4 returns false and is uploaded
     * again.
     */
    private boolean hasServerAcknowledged(NAnswer nAnswer, RAnswer rAnswer) {
        return (nAnswer.getState() == NAnswer.NETWORK_STATE.ACKNOWLEDGED &&
                rAnswer.getVersion().equals(nAnswer.getVersion()));
    }
}

/*
 * Keeps the user's clipped pages as one JSON array in the "clipping" preference, and every change
 * loads, edits and rewrites the whole list. addClipping refuses a page whose in-app URL is already
 * stored. Each save also posts the stored text, wrapped as {"items": ...}, to a backup URL when
 * both that URL and an auth token are set. restoreFrom reads the "items" array from a URL and
 * saves it through the same path, so a successful restore also starts a backup. Backup and restore
 * report their outcome as Bolts tasks that complete with true or false.
 */
package jp.calbelix.mctest;

import bolts.Continuation;
import bolts.Task;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;

import jp.calbelix.api.ClippingItem;
import jp.calbelix.api.Page;
import jp.calbelix.mctest.util.DebugUtil;
import jp.calbelix.mctest.util.NumberUtil;

public class ClippingManager {

/**
 * Shared instance, created on the first getInstance call and kept for the life of the process.
 */
private static ClippingManager mThis;

    private ClippingManager() {}

    public static ClippingManager getInstance() {
        if( mThis == null ) {
            mThis = new ClippingManager();
        }
        return mThis;
    }

    /**
     * Builds a new Page from the URL, title and icon of data and the html and analytics of
     * pageToClip. Returns false and saves nothing when a stored clipping has the same in-app URL;
     * otherwise appends, saves and returns true.
     */
    public boolean addClipping(ClippingItem data, Page pageToClip) {
        boolean exists = false;
        ArrayList<Page> clippings = loadClippings();
        for(Page clipping : clippings) {
            if( clipping.getInAppUrl().equals(data.getInAppUrl())) {
                exists = true;
                break;
            }
        }
        if( ! exists ) {
            Page page = new Page();
            page.setInAppUrl(data.getInAppUrl());
            page.setTitle(data.getTitle());
            page.setHtml(pageToClip.getHtml());
            page.getMeta().setAnalytics(pageToClip.getMeta().getAnalytics());
            page.setIcon(data.getIcon());
            clippings.add(page);
            saveClippings(clippings);
        }
        return ! exists;
    }

    /**
     * The index refers to the order loadClippings returns; an out-of-range index makes
     * ArrayList.remove throw before anything is saved.
     */
    public void removeClipping(int index) {
        ArrayList<Page> clippings = loadClippings();
        clippings.remove(index);
        saveClippings(clippings);
    }

    /**
     * Only overwrites the local preference; unlike saveClippings it posts no backup.
     */
    public void resetLocalClippings() {
    	McPreferenceManager.put("clipping", "");
    }

    /**
     * Serializes the whole list and overwrites the preference. If serialization fails, nothing is
     * stored and no backup is sent.
     */
    private void saveClippings(ArrayList<Page>clippings) {
        ObjectMapper mapper = new ObjectMapper();
        try {
			String serialized = mapper.writeValueAsString(clippings);
	    	McPreferenceManager.put("clipping", serialized);
	
	    	String url = ApiManager.getInstance().getClippingBackupUrl();
	        if( ! url.equals("") && ! McPreferenceManager.get("auth_token").equals("") ) {
	            // backupTo reads the preference rather than the list, so it must run after the put
	            // above.
	            backupTo(url);
	        }
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
    }

    /**
     * Returns an empty list when the stored text fails to parse, so callers can still add to the
     * result and save it.
     */
    public ArrayList<Page> loadClippings() {
        ArrayList<Page> ret = new ArrayList<Page>();
        ObjectMapper m = new ObjectMapper();
        try {
			ret = m.readValue(McPreferenceManager.get("clipping"), new TypeReference<ArrayList<Page>>(){});
		} catch (JsonProcessingException e1) {
			DebugUtil.log("Clipping JSON error");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        return ret;
    }

    /**
     * The returned task completes with true only for a 2xx status, and it never fails.
     */
    private Task<Boolean> backupTo(String url) {
        final Task<Boolean>.TaskCompletionSource mainTask = Task.create();
        HttpTask task = new HttpTask();
        // For example, a stored "[{...}]" is sent as {"items":[{...}]}, the same shape
        // getClippingsAsArray reads back on restore.
        String clippings = "{\"items\":" + McPreferenceManager.get("clipping") + "}";
        task.postInBackground(url, clippings).continueWith(new Continuation<HttpTask.HttpResponse,Void>(){
            @Override
            public Void then(Task<HttpTask.HttpResponse> resultTask) throws Exception {
            	int code = -1;
            	if( resultTask.getResult() != null ) {
            		code = resultTask.getResult().getCode();
            	}
                // Only codes within 200..299 count as a successful backup. The code stays -1 when
                // the post failed and there is no response.
                if( NumberUtil.between(code, 200, 299) ) {
                    mainTask.setResult(true);
                } else {
                    mainTask.setResult(false);
                }
                return null;
            }});
        return mainTask.getTask();
    }

    /**
     * On success the downloaded list replaces all local clippings. The status code is not checked,
     * so any body that contains a parsable "items" array counts.
     */
    public Task<Boolean> restoreFrom(String url) {
        final Task<Boolean>.TaskCompletionSource mainTask = Task.create();
        HttpTask httpTask = new HttpTask();
        httpTask.getInBackground(url).continueWith(new Continuation<HttpTask.HttpResponse,Void>(){
            @Override
            public Void then(Task<HttpTask.HttpResponse> resultTask) throws Exception {
                Exception e = resultTask.getError();
                // getInBackground reports I/O failures as a task error, so there is no response to
                // read here.
                if( e != null ) {
                    mainTask.setResult(false);
                } else {
                    String entity = resultTask.getResult().getBody();
                    DebugUtil.log(entity);
                    ArrayList<Page>clippings = getClippingsAsArray(entity);
                    if( clippings != null ) {
                        saveClippings(clippings);
                        mainTask.setResult(true);
                    } else {
                        mainTask.setResult(false);
                    }
                }
                return null;
            }});
        return mainTask.getTask();
    }

    /**
     * Reads the array under "items". Returns null rather than an empty list on a parse error or
     * when there is no "items", and restoreFrom treats null as failure.
     */
    private ArrayList<Page> getClippingsAsArray(String serialized) {

        ArrayList<Page> ret = null;
        ObjectMapper m = new ObjectMapper();
        try {
            JsonNode n = m.readTree(serialized);
            DebugUtil.log(n.path("items").toString());
            // path avoids a null node. The subtree is written back to text and parsed with the
            // same TypeReference that loadClippings uses, so both return ArrayList<Page>.
            ret = m.readValue(n.path("items").toString(), new TypeReference<ArrayList<Page>>(){});
		} catch (JsonProcessingException e1) {
			DebugUtil.log("Clipping JSON error");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        return ret;
    }
	
}

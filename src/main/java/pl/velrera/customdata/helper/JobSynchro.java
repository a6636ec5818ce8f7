/*
 * Starts a server sync as soon as it is constructed: it shows the activity's loader and runs
 * userJobSynch. The task posts an "action=test" request to a URL built from the host part of the
 * inherited userLogin. When the reply has code 200 while action is 1, the callback sets action to
 * 2 and posts "action=import". The shared action field decides which step comes next.
 */
package pl.velrera.customdata.helper;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.velrera.customdata.MainActivity;
import pl.velrera.customdata.WelcomeActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

public class JobSynchro extends MainActivity{
	
	public WelcomeActivity activity = null;
	int action = 1;
	
	public JobSynchro(WelcomeActivity act){
		activity = act;
		userJobSynch job = new userJobSynch();
		selfDisplayLoader();
		
		// AsyncTask.execute must be called on the main thread, so JobSynchro must be constructed
		// there.
		job.execute((Void) null);
		
	}
	
	public class userJobSynch extends AsyncTask<Void, Void, Boolean>{
		AsyncHttpClient client;
		private String[] keys;
		private String[] values;
		public userJobSynch(){
			action = 1;
		}
		
		/**
		 * Blocking POST to /customData/ with user and token first, then each key/value pair by
		 * index; values_please must be at least as long as keys_please.
		 */
		private void doQuery(String[] keys_please, String[] values_please, JsonHttpResponseHandler response_handler){
			SyncHttpClient client = new SyncHttpClient();
			RequestParams params = new RequestParams();
			Log.d("AppDebug:POST", "Split "+userLogin);
			// The part after the first "@" becomes the host; "user@host" gives "host". A login
			// without "@" throws at pieces1[1].
			String[] pieces1 = userLogin.split("@");
			
			params.put("user", userLogin);
			params.put("token", userToken);
			
			for(int i = 0; i < keys_please.length; i++){
				params.put(keys_please[i], values_please[i]);
			}
			
			String url = "https://"+url_modify(pieces1[1])+"/customData/";
			
			Log.d("AppDebug:POST", "Sending query to "+url);
			client.post(url, params, response_handler);
		}
		
		/**
		 * Same request with path appended; a thread without a Looper gets a SyncHttpClient,
		 * because AsyncHttpClient needs a Looper to deliver callbacks.
		 */
		private void doQuery(String path, String[] keys_please, String[] values_please, JsonHttpResponseHandler response_handler){
			if(Looper.myLooper() == null){
				client = new SyncHttpClient();
			}else{
				client = new AsyncHttpClient();
			}
			RequestParams params = new RequestParams();
			String[] pieces1 = userLogin.split("@");
			
			params.put("user", userLogin);
			params.put("token", userToken);

			for(int i = 0; i < keys_please.length; i++){
				params.put(keys_please[i], values_please[i]);
			}
			
			String url = "https://"+url_modify(pieces1[1])+"/customData/"+path;
			
			Log.d("AppDebug:POST", "Sending query 2 to "+url);
			client.post(url, params, response_handler);
		}
		
		
		JsonHttpResponseHandler jobCallback;
	    
	    
	    
		
		@Override
		protected Boolean doInBackground(Void... params) {
			jobCallback = new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					int code = 0;
					String msg = "Unknown";
					Log.d("AppDebug:POST:onSuccess", "Parse response");
					try {
						// If reading code fails, code stays 0 and the switch is skipped; if only
						// the action-2 reads fail, code stays 200 and the step still advances.
						code = response.getInt("code");
						msg = response.getString("msg");
						if(code == 200){
							if(action == 2){
								String cities = response.getJSONObject("response").getString("cities");
								String streets = response.getString("streets");
								String token = response.getJSONObject("response").getString("token");
							}
						}
					} catch (JSONException e) {
						Log.d("AppDebug:POST:onSuccess", "Parse error!");
						e.printStackTrace();
					}
					Log.d("AppDebug:POST:onSuccess", "["+code+"] "+msg);
						
					// e.g. a 200 reply while action is 1 shows "Krok 1 / 3" and posts import; a
					// later 200 shows "Krok 2 / 3" and sends nothing further.
					if(code > 0){
						switch(code){
							case 200:
								Log.d("AppDebug:POST:onSuccess", "Pokaż nowy loader");
								selfDisplayLoader("Krok "+action+" / 3");
								
								Log.d("AppDebug:POST:onSuccess", "switch("+action+")");
								switch(action){
									case 1:
										action = 2;
										doQuery(new String[]{"action"}, new String[]{"import"}, jobCallback);
										break;
								}
								
								break; 
						}
					}
				}
				
				@Override 
				public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
					Log.d("AppDebug:POST:onSuccess", "Array response");
			    }
				@Override 
			    public void onSuccess(int statusCode, Header[] headers, String timeline) {
					Log.d("AppDebug:POST:onSuccess", "String response");
			    }
				
			};
	    	
		    // These locals shadow the task's keys and values fields, which stay null.
		    String[] keys = new String[1];
		    String[] values = new String[1];
		    keys[0] = "action";
		    values[0] = "test";
			
			doQuery(keys, values, jobCallback);
			return false;
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
		}
	
        @Override
        protected void onCancelled() {
			Log.d("AppDebug:POST", "onCancelled()");
        }
    }

	public void selfDisplayLoader(){
		activity.displayLoader();
	}
	public void selfDisplayLoader(String title){
		activity.displayLoader(title);
	}
}

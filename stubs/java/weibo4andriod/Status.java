// Stand-in for the weibo4andriod Status: a posted status, built from the reply's JSON.
package weibo4andriod;

import org.json.JSONException;
import org.json.JSONObject;

public class Status {
	private final long id;

	/** Throws when the reply has no numeric "id", so a reply that is no status counts as failure. */
	Status(JSONObject json) throws JSONException {
		id = json.getLong("id");
	}
}

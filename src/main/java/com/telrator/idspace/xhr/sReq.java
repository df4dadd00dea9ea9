/*
 * Sends form-encoded POST requests to fixed endpoints on one server, one static method per
 * endpoint. Every method builds a Volley StringRequest and hands it to the queue held by
 * MySingleton. Each request first copies five session fields from par under partly renamed keys
 * (session_serie as key, session_timbre as session, then serie, timbre, directive), then adds its
 * own fields from value or from plain arguments. Results reach the caller through the nested xhr
 * callback. All methods share the three static retry settings, which are read when each request is
 * built.
 */
package com.telrator.idspace.xhr;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class sReq {


	/**
	 * Callback used by every method here and by xHttp. Volley fires either onresponse or onerror
	 * for a request. out is called only after onresponse has thrown, so an implementation can see
	 * onresponse begin and then out for the same response.
	 */
	public interface xhr {
		void onresponse(String str);
		void out();

		void onerror(VolleyError error);
	}

	/**
	 * Shared by every method and read each time a request is built, so a change here affects only
	 * requests created afterwards. With a multiplier of 1.0 Volley adds the whole current timeout
	 * at each retry, and Volley's default retry count allows one retry, so waits run 120 s then
	 * 240 s. A request that keeps timing out makes two attempts, about 360 s, before onerror fires.
	 */
	static int timeout=120000;
	static int maxRetries=DefaultRetryPolicy.DEFAULT_MAX_RETRIES;
	static float backoffMultiplier= (float) 1.0;


	/**
	 * Posts account contact fields. value must hold cmt, tel, fb, web, email and wa; getString
	 * turns a numeric or boolean entry into its text, so a tel stored as a number is still sent.
	 */
	public static void param_compte(final Context context, final JSONObject par, final JSONObject value, final xhr statut) {
		String url = "https://social.example/data/actu/api/set/param_eddit_compte.php";

		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					// An exception thrown from the caller's own handling of the body, such as a
					// failed JSON parse, is caught here and becomes out(), so it does not escape
					// the Volley listener.
					statut.onresponse(response);
				} catch (Exception e) {
					statut.out();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The caller is told first. The logging and the MySingleton notification below run
				// after onerror returns, and run only if onerror does not throw.
				statut.onerror(error);
				Log.e("VolleyError", "Erreur : " + error.getMessage());

				// Timeouts, missing connections and other network-level failures are passed on to
				// MySingleton. Any other VolleyError, such as an HTTP error status, is only
				// logged.
				if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
					// The index is taken from the current size of requestList when the error is
					// delivered, as its last position. With an empty list, i is -1.
					int i = MySingleton.getInstance(context).requestList.size() - 1;
					Log.e("VolleyError", "Erreur connexion : " + i);

					MySingleton.getInstance(context).error(i);
				} else {
					Log.e("VolleyError", "Erreur serveur : " + error.getMessage());
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				// getString throws on a missing key, and the catch below swallows it, so the map
				// keeps only the entries put before the failure. For example, if value lacks fb,
				// the body carries the five session fields plus cmt and tel, without fb, web,
				// email or wa.
				try {
					params.put("key", par.getString("session_serie"));
					params.put("session", par.getString("session_timbre"));
					params.put("serie", par.getString("serie"));
					params.put("timbre", par.getString("timbre"));
					params.put("directive", par.getString("directive"));

					params.put("cmt", value.getString("cmt"));
					params.put("tel", value.getString("tel"));
					params.put("fb", value.getString("fb"));
					params.put("web", value.getString("web"));
					params.put("email", value.getString("email"));
					params.put("wa", value.getString("wa"));
				} catch (Exception ignored) {
				}

				// The map may be partial, or empty when par lacks session_serie. Volley still
				// sends the POST with whatever it holds. Volley calls getParams when it builds the
				// body, so par and value are read at send time, not when this method was called.
				return params;
			}
		};

		// A new policy object is created from the static fields at this moment. Later changes to
		// timeout or maxRetries do not reach a request that has already been queued.
		request.setRetryPolicy(new DefaultRetryPolicy(timeout,
				maxRetries,
				backoffMultiplier));
		// Enqueuing returns at once. The outcome arrives later through statut, so this method has
		// no result of its own.
		MySingleton.getInstance(context).addToRequestQueue(request);
	}


	/**
	 * Posts privacy settings. The six value keys are sent under different names; for example,
	 * value {"ext":"1","sc":"0"} gives sh_ext=1 and auth_sc=0. A missing key truncates the rest,
	 * as in param_compte.
	 */
	public static void param_confident(final Context context, final JSONObject par, final JSONObject value, final xhr statut) {
		String url = "https://social.example/data/actu/api/set/param_confident.php";

		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					statut.onresponse(response);
				} catch (Exception e) {
					statut.out();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				statut.onerror(error);
				Log.e("VolleyError", "Erreur : " + error.getMessage());

				if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
					int i = MySingleton.getInstance(context).requestList.size() - 1;
					Log.e("VolleyError", "Erreur connexion : " + i);

					MySingleton.getInstance(context).error(i);
				} else {
					Log.e("VolleyError", "Erreur serveur : " + error.getMessage());
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				try {
					params.put("key", par.getString("session_serie"));
					params.put("session", par.getString("session_timbre"));
					params.put("serie", par.getString("serie"));
					params.put("timbre", par.getString("timbre"));
					params.put("directive", par.getString("directive"));

					// The first three value entries are sent with the sh_ prefix and the last
					// three with auth_, so the server names differ from the JSON names.
					params.put("sh_ext", value.getString("ext"));
					params.put("sh_lic", value.getString("lic"));
					params.put("sh_post", value.getString("post"));
					params.put("auth_sc", value.getString("sc"));
					params.put("auth_follow", value.getString("follow"));
					params.put("auth_tag", value.getString("tag"));

				} catch (Exception ignored) {
				}

				return params;
			}
		};

		request.setRetryPolicy(new DefaultRetryPolicy(timeout,
				maxRetries,
				backoffMultiplier));
		MySingleton.getInstance(context).addToRequestQueue(request);
	}


	/**
	 * Requests a page of shop data. ip and cursor come as arguments rather than from a JSONObject.
	 */
	public static void getShopData(final Context context, final JSONObject par, final String ip, final int cursor, final xhr statut) {
		String url = "https://social.example/data/actu/api/get/get_ec_shop.php";

		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					statut.onresponse(response);
				} catch (Exception e) {
					statut.out();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				statut.onerror(error);
				Log.e("VolleyError", "Erreur : " + error.getMessage());

				if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
					int i = MySingleton.getInstance(context).requestList.size() - 1;
					Log.e("VolleyError", "Erreur connexion : " + i);

					MySingleton.getInstance(context).error(i);
				} else {
					Log.e("VolleyError", "Erreur serveur : " + error.getMessage());
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				try {
					params.put("key", par.getString("session_serie"));
					params.put("session", par.getString("session_timbre"));
					params.put("serie", par.getString("serie"));
					params.put("timbre", par.getString("timbre"));
					params.put("directive", par.getString("directive"));

					// These two are put after the par fields inside the same try, so a key missing
					// from par also drops ip and cursor from the body.
					params.put("ip", ip);
					// The int is sent as text; cursor 20 becomes "20".
					params.put("cursor", String.valueOf(cursor));
				} catch (Exception ignored) {
				}

				return params;
			}
		};

		request.setRetryPolicy(new DefaultRetryPolicy(timeout,
				maxRetries,
				backoffMultiplier));
		MySingleton.getInstance(context).addToRequestQueue(request);
	}


	/**
	 * Sends nothing but the five session fields, so the server response depends only on the
	 * session held in par and its directive.
	 */
	public static void getConfig(final Context context, final JSONObject par,  final xhr statut) {
		String url = "https://social.example/data/actu/api/config/get_page_data.php";

		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					statut.onresponse(response);
				} catch (Exception e) {
					statut.out();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				statut.onerror(error);
				Log.e("VolleyError", "Erreur : " + error.getMessage());

				if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
					int i = MySingleton.getInstance(context).requestList.size() - 1;
					Log.e("VolleyError", "Erreur connexion : " + i);

					MySingleton.getInstance(context).error(i);
				} else {
					Log.e("VolleyError", "Erreur serveur : " + error.getMessage());
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				try {
					// If any of the five keys is missing, the later ones are skipped and the body
					// may be empty.
					params.put("key", par.getString("session_serie"));
					params.put("session", par.getString("session_timbre"));
					params.put("serie", par.getString("serie"));
					params.put("timbre", par.getString("timbre"));
					params.put("directive", par.getString("directive"));
				} catch (Exception ignored) {
				}

				return params;
			}
		};

		request.setRetryPolicy(new DefaultRetryPolicy(timeout,
				maxRetries,
				backoffMultiplier));
		MySingleton.getInstance(context).addToRequestQueue(request);
	}


	/**
	 * Posts location and language settings. The seven value entries pays, pays_code, langue,
	 * langue_code, ville, prefet and zone keep their JSON names in the body.
	 */
	public static void param_zone(final Context context, final JSONObject par, final JSONObject value, final xhr statut) {
		String url = "https://social.example/data/actu/api/set/param_eddit_zone.php";

		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					statut.onresponse(response);
				} catch (Exception e) {
					statut.out();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				statut.onerror(error);
				Log.e("VolleyError", "Erreur : " + error.getMessage());

				if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
					int i = MySingleton.getInstance(context).requestList.size() - 1;
					Log.e("VolleyError", "Erreur connexion : " + i);

					MySingleton.getInstance(context).error(i);
				} else {
					Log.e("VolleyError", "Erreur serveur : " + error.getMessage());
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				try {
					params.put("key", par.getString("session_serie"));
					params.put("session", par.getString("session_timbre"));
					params.put("serie", par.getString("serie"));
					params.put("timbre", par.getString("timbre"));
					params.put("directive", par.getString("directive"));

					// The order of puts decides what survives a failure: if langue is missing,
					// only pays and pays_code are sent from value.
					params.put("pays" , value.getString("pays"));
					params.put("pays_code" , value.getString("pays_code"));
					params.put("langue" , value.getString("langue"));
					params.put("langue_code" , value.getString("langue_code"));
					params.put("ville" , value.getString("ville"));
					params.put("prefet" , value.getString("prefet"));
					params.put("zone" , value.getString("zone"));
				} catch (Exception ignored) {
				}

				return params;
			}
		};

		request.setRetryPolicy(new DefaultRetryPolicy(timeout,
				maxRetries,
				backoffMultiplier));
		MySingleton.getInstance(context).addToRequestQueue(request);
	}


	/**
	 * Posts a deletion. ckey is taken from the argument under the same name.
	 */
	public static void delete_post(final Context context, final JSONObject par, final String ckey, final xhr statut) {
		String url = "https://social.example/data/actu/api/set/delete_post.php";

		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					statut.onresponse(response);
				} catch (Exception e) {
					statut.out();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				statut.onerror(error);
				Log.e("VolleyError", "Erreur : " + error.getMessage());

				if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
					int i = MySingleton.getInstance(context).requestList.size() - 1;
					Log.e("VolleyError", "Erreur connexion : " + i);

					MySingleton.getInstance(context).error(i);
				} else {
					Log.e("VolleyError", "Erreur serveur : " + error.getMessage());
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				try {
					params.put("key", par.getString("session_serie"));
					params.put("session", par.getString("session_timbre"));
					params.put("serie", par.getString("serie"));
					params.put("timbre", par.getString("timbre"));
					params.put("directive", par.getString("directive"));
					// ckey is put directly and cannot throw. It is still skipped when an earlier
					// par lookup fails.
					params.put("ckey" , ckey);
				} catch (Exception ignored) {
				}

				return params;
			}
		};

		request.setRetryPolicy(new DefaultRetryPolicy(timeout,
				maxRetries,
				backoffMultiplier));
		MySingleton.getInstance(context).addToRequestQueue(request);
	}


	/**
	 * Sends spass to the verification endpoint. The outcome is whatever the server returns in the
	 * body handed to onresponse.
	 */
	public static void verifie_pass(final Context context, final JSONObject par, final String spass, final xhr statut) {
		String url = "https://social.example/data/actu/api/get/verify_pass.php";

		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					statut.onresponse(response);
				} catch (Exception e) {
					statut.out();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				statut.onerror(error);
				Log.e("VolleyError", "Erreur : " + error.getMessage());

				if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
					int i = MySingleton.getInstance(context).requestList.size() - 1;
					Log.e("VolleyError", "Erreur connexion : " + i);

					MySingleton.getInstance(context).error(i);
				} else {
					Log.e("VolleyError", "Erreur serveur : " + error.getMessage());
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				try {
					params.put("key", par.getString("session_serie"));
					params.put("session", par.getString("session_timbre"));
					params.put("serie", par.getString("serie"));
					params.put("timbre", par.getString("timbre"));
					params.put("directive", par.getString("directive"));

					// The spass argument goes out unchanged under the form field spass.
					params.put("spass" , spass);

				} catch (Exception ignored) {
				}

				return params;
			}
		};

		request.setRetryPolicy(new DefaultRetryPolicy(timeout,
				maxRetries,
				backoffMultiplier));
		MySingleton.getInstance(context).addToRequestQueue(request);
	}

	/**
	 * Sends two strings: spass as spass, and the ckey argument under the field name npass.
	 */
	public static void set_pass(final Context context, final JSONObject par, final String spass, final String ckey, final xhr statut) {
		String url = "https://social.example/data/actu/api/set/set_new_pass.php";

		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					statut.onresponse(response);
				} catch (Exception e) {
					statut.out();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				statut.onerror(error);
				Log.e("VolleyError", "Erreur : " + error.getMessage());

				if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
					int i = MySingleton.getInstance(context).requestList.size() - 1;
					Log.e("VolleyError", "Erreur connexion : " + i);

					MySingleton.getInstance(context).error(i);
				} else {
					Log.e("VolleyError", "Erreur serveur : " + error.getMessage());
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				try {
					params.put("key", par.getString("session_serie"));
					params.put("session", par.getString("session_timbre"));
					params.put("serie", par.getString("serie"));
					params.put("timbre", par.getString("timbre"));
					params.put("directive", par.getString("directive"));

					params.put("spass" , spass);
					// The argument named ckey is sent as npass, not as ckey, unlike delete_post.
					params.put("npass" , ckey);

				} catch (Exception ignored) {
				}

				return params;
			}
		};

		request.setRetryPolicy(new DefaultRetryPolicy(timeout,
				maxRetries,
				backoffMultiplier));
		MySingleton.getInstance(context).addToRequestQueue(request);
	}



	/**
	 * Posts recovery contact details. value's email and tel are sent as r_email and r_tel.
	 */
	public static void param_recup(final Context context, final JSONObject par, final JSONObject value, final xhr statut) {
		String url = "https://social.example/data/actu/api/set/param_edit_recup.php";

		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					statut.onresponse(response);
				} catch (Exception e) {
					statut.out();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				statut.onerror(error);
				Log.e("VolleyError", "Erreur : " + error.getMessage());

				if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
					int i = MySingleton.getInstance(context).requestList.size() - 1;
					Log.e("VolleyError", "Erreur connexion : " + i);

					MySingleton.getInstance(context).error(i);
				} else {
					Log.e("VolleyError", "Erreur serveur : " + error.getMessage());
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				try {
					params.put("key", par.getString("session_serie"));
					params.put("session", par.getString("session_timbre"));
					params.put("serie", par.getString("serie"));
					params.put("timbre", par.getString("timbre"));
					params.put("directive", par.getString("directive"));


					// These lines are reached only when all five session keys exist. A missing
					// email also drops r_tel.
					params.put("r_email" , value.getString("email"));
					params.put("r_tel" , value.getString("tel"));
				} catch (Exception ignored) {
				}

				return params;
			}
		};

		request.setRetryPolicy(new DefaultRetryPolicy(timeout,
				maxRetries,
				backoffMultiplier));
		MySingleton.getInstance(context).addToRequestQueue(request);
	}




	/**
	 * Posts a position. long, lat and ville are read with getString, so a numeric coordinate such
	 * as 3.86 in value is sent as the text "3.86".
	 */
	public static void makeLocation(final Context context, final JSONObject par, final JSONObject value, final xhr statut) {
		String url = "https://social.example/data/actu/api/set/setLocation.php";

		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					statut.onresponse(response);
				} catch (Exception e) {
					statut.out();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				statut.onerror(error);
				Log.e("VolleyError", "Erreur : " + error.getMessage());

				if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
					int i = MySingleton.getInstance(context).requestList.size() - 1;
					Log.e("VolleyError", "Erreur connexion : " + i);

					MySingleton.getInstance(context).error(i);
				} else {
					Log.e("VolleyError", "Erreur serveur : " + error.getMessage());
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				try {
					params.put("key", par.getString("session_serie"));
					params.put("session", par.getString("session_timbre"));
					params.put("serie", par.getString("serie"));
					params.put("timbre", par.getString("timbre"));
					params.put("directive", par.getString("directive"));

					// Longitude goes first, so a value lacking long sends no coordinates and no
					// ville.
					params.put("long" , value.getString("long"));
					params.put("lat" , value.getString("lat"));
					params.put("ville", value.getString("ville"));
				} catch (Exception ignored) {
				}

				return params;
			}
		};

		request.setRetryPolicy(new DefaultRetryPolicy(timeout,
				maxRetries,
				backoffMultiplier));
		MySingleton.getInstance(context).addToRequestQueue(request);
	}


}

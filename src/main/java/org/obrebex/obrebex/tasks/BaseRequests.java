/*
 * Builds the JSON bodies and URLs for the server calls behind accounts, profiles, needs, search,
 * chats, categories and device registration, and hands each one to a new RequestTask that is
 * started with execute and given the caller's listener. Most bodies put their fields in one inner
 * object, keyed by the operation, beside "_format": "json". Most URLs join the server_name
 * resource with a path resource that is formatted with the session token from PreferencesLoader.
 * The methods return nothing: results reach the caller only through the listener passed to
 * RequestTask, and any exception while building a request is caught and logged.
 */
package org.obrebex.obrebex.tasks;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obrebex.obrebex.R;
import org.obrebex.obrebex.app.PreferencesLoader;

/**
 * Holds no per-request state, so one instance can issue any number of requests; each method
 * creates and executes its own RequestTask.
 */
public class BaseRequests {

    /**
     * Context used both to read the server_name and path string resources and to construct every
     * RequestTask; it is kept for the lifetime of this object.
     */
    private Context context;
    /**
     * Log tag; getName returns the fully qualified class name, so log lines carry the whole
     * package path.
     */
    private final static String TAG = BaseRequests.class.getName();
    /**
     * Source of the session token. getToken is called inside each method, so the URL gets the
     * token in effect when the request is built, not the one present at construction.
     */
    private PreferencesLoader prefLoader;

    public BaseRequests(Context context) {
        this.context = context;
        // The loader comes from PreferencesLoader.setInstance with the same context, and every
        // token-bearing URL below depends on it.
        prefLoader = PreferencesLoader.setInstance(context);
    }

    /**
     * Регистрация
     *
     * @param password пароль
     * @param name     имя пользователя
     * @param birth    день рожденья
     * @param sex      пол
     * @param email    e-mail
     * @param phone    телефон
     */
    public void registration(String password, String name,
                             String birth, Integer sex, String email,
                             String phone, RequestTask.OnRequestObtainedListener listener) {
        // Builds the inner reg_user object. JSONObject.put with a null value removes the key, so a
        // null name, birth, email or boxed sex is left out of the body rather than sent as null.
        JSONObject jsonRegObject = new JSONObject();
        try {
            jsonRegObject.put("pass", password);
            jsonRegObject.put("name", name);
            jsonRegObject.put("sex", sex);
            jsonRegObject.put("birth",  birth);
            jsonRegObject.put("email", email);
            // Phone is added only when it has at least one character, so both null and "" omit the
            // key; for example, phone "" yields a body with no phone field.
            if (phone != null && phone.length() > 0) {
                jsonRegObject.put("phone", phone);
            }

            // Wraps the fields under reg_user beside the "_format": "json" marker.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("reg_user", jsonRegObject);
            jsonObject.put("_format", "json");
            // The three-argument constructor names no request type, unlike the GET, PUT and POST
            // calls below. No token is involved, so the URL is just server_name followed by
            // request_registration.
            RequestTask regTask = new RequestTask(context, listener, jsonObject);
            regTask.execute(new String[]{context.getString(R.string.server_name) + context.getString(R.string.request_registration)});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Вход по email
     *
     * @param login
     * @param password
     */
    public void login(String login, String password, RequestTask.OnRequestObtainedListener listener, boolean isNeedDialog) {
        // Email login sends the login string under the key email, next to pass, wrapped in
        // login_user.
        JSONObject jsonLoginObject = new JSONObject();
        try {
            jsonLoginObject.put("email", login);
            jsonLoginObject.put("pass", password);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("login_user", jsonLoginObject);
            jsonObject.put("_format", "json");
            RequestTask loginTask = new RequestTask(context, listener, jsonObject);
            // The caller's isNeedDialog flag is handed to setNeedDialog before execute.
            // Registration leaves this at the task's default.
            loginTask.setNeedDialog(isNeedDialog);
            loginTask.execute(new String[]{context.getString(R.string.server_name) + context.getString(R.string.request_login)});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Registration through social network
     * @param openId - socials ID
     * @param name - first and second names
     * @param birth - date of birth
     * @param sex - sex of user
     * @param email - user's email
     * @param phone - user's phone if exists
     * @param listener - async client's listener
     */
    public void registrationSocial(String openId, String name,
                                   String birth, int sex, String email,
                                   String phone, RequestTask.OnRequestObtainedListener listener) {
        // Social registration always sends open_id. Every other field is added only when it is
        // present.
        JSONObject jsonRegObject = new JSONObject();
        try {
            jsonRegObject.put("open_id", openId);
            if (name != null) {
                jsonRegObject.put("name", name);
            }
            if (birth != null) {
                jsonRegObject.put("birth",  birth);
            }
            // Because sex is a primitive int, -1 marks it as absent: sex -1 leaves the key out,
            // while any other value is sent as given.
            if (sex != -1) {
                jsonRegObject.put("sex",  sex);
            }
            if (email != null) {
                jsonRegObject.put("email", email);
            }
            if (phone != null) {
                jsonRegObject.put("phone", phone);
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("social_profile", jsonRegObject);
            jsonObject.put("_format", "json");

            // No token is involved: request_registration_social is appended to server_name as it
            // is.
            RequestTask regTask = new RequestTask(context, listener, jsonObject);
            regTask.execute(new String[]{context.getString(R.string.server_name) +
                    context.getString(R.string.request_registration_social)});

        } catch (Exception ex) {
            // Prints the stack trace to standard error and also logs it under TAG.
            ex.printStackTrace();
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Add social id to your profile
     * @param openId - socials ID
     * @param name - first and second names
     * @param birth - date of birth
     * @param sex - sex of user
     * @param email - user's email
     * @param phone - user's phone if exists
     * @param listener - async client's listener
     */
    public void addSocial(String openId, String name,
                          String birth, int sex, String email,
                          String phone, RequestTask.OnRequestObtainedListener listener) {
        // Builds the same social_profile body as registrationSocial, with the same rules for null
        // fields and sex -1; only the target URL differs.
        JSONObject jsonRegObject = new JSONObject();
        try {
            jsonRegObject.put("open_id", openId);
            if (name != null) {
                jsonRegObject.put("name", name);
            }
            if (birth != null) {
                jsonRegObject.put("birth",  birth);
            }
            if (sex != -1) {
                jsonRegObject.put("sex",  sex);
            }
            if (email != null) {
                jsonRegObject.put("email", email);
            }
            if (phone != null) {
                jsonRegObject.put("phone", phone);
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("social_profile", jsonRegObject);
            jsonObject.put("_format", "json");

            RequestTask regTask = new RequestTask(context, listener, jsonObject);
            // Unlike registrationSocial, the request_add_social pattern is formatted with the
            // current session token, so this request carries it.
            regTask.execute(new String[]{context.getString(R.string.server_name) +
                    String.format(context.getString(R.string.request_add_social), prefLoader.getToken())});

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Вход через социальную сеть
     *
     * @param openId
     */
    public void loginSocial(String openId, RequestTask.OnRequestObtainedListener listener, boolean isNeedDialog) {
        JSONObject jsonLoginObject = new JSONObject();
        try {
            // Only open_id is sent, wrapped in social_login, and isNeedDialog is passed through as
            // in login.
            jsonLoginObject.put("open_id", openId);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("social_login", jsonLoginObject);
            jsonObject.put("_format", "json");
            RequestTask loginTask = new RequestTask(context, listener, jsonObject);
            loginTask.setNeedDialog(isNeedDialog);
            loginTask.execute(new String[]{context.getString(R.string.server_name) +
                    context.getString(R.string.request_login_social)});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Обновление профиля пользователя
     */
    public void updateUserProfile(String name, String birth, Integer sex, String email,
                                  String phone, int radius, int showPhone, RequestTask.OnRequestObtainedListener listener) {
        // The profile update puts every field with no null checks. Since JSONObject.put drops a
        // key whose value is null, a null name, sex, birth, email or phone is simply absent from
        // profile_user.
        JSONObject jsonProfileObject = new JSONObject();
        try {
            jsonProfileObject.put("name", name);
            jsonProfileObject.put("sex", sex);
            jsonProfileObject.put("birth",  birth);
            jsonProfileObject.put("email", email);
            jsonProfileObject.put("phone", phone);
            // radius and showPhone are primitives, so they are always sent; show_phone goes out as
            // the int given, not as a boolean.
            jsonProfileObject.put("radius", radius);
            jsonProfileObject.put("show_phone", showPhone);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("profile_user", jsonProfileObject);
            jsonObject.put("_format", "json");
            Log.e("PROFILE_REQUEST", jsonObject.toString());
            // Uses PUT against the same request_user_profile URL that getUserProfile reads with
            // GET, and setNeedDialog(false) turns the dialog off.
            RequestTask updateProfileTask = new RequestTask(context, listener, jsonObject, RequestTask.RequestType.PUT);
            updateProfileTask.setNeedDialog(false);
            updateProfileTask.execute(new String[]{context.getString(R.string.server_name) + String.format(context.getString(R.string.request_user_profile), prefLoader.getToken())});

        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * receive user profile
     */
    public void getUserProfile(RequestTask.OnRequestObtainedListener listener) {
        try {
            // GET with a null body: the profile is addressed only through the token formatted into
            // request_user_profile.
            RequestTask getProfileTask = new RequestTask(context, listener, null, RequestTask.RequestType.GET);
            getProfileTask.execute(new String[]{context.getString(R.string.server_name) + String.format(context.getString(R.string.request_user_profile), prefLoader.getToken())});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * password restore
     */
    public void restorePassword(String email, RequestTask.OnRequestObtainedListener listener) {
        try {
            RequestTask restoreTask = new RequestTask(context, listener, null, RequestTask.RequestType.GET);
            // The email is formatted into request_restore_password in place of the token that
            // other URLs carry, and the finished URL is logged before execution.
            String urlString = context.getString(R.string.server_name) + String.format(context.getString(R.string.request_restore_password), email);
            Log.e(TAG, urlString);
            restoreTask.execute(new String[]{urlString});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * password change
     */
    public void changePassword(String oldPass, String newPass, RequestTask.OnRequestObtainedListener listener) {
        JSONObject jsonChangePassObject = new JSONObject();
        try {
            // The change_pass body holds the old and new passwords under old and new, while the
            // token in the URL identifies the account.
            jsonChangePassObject.put("old", oldPass);
            jsonChangePassObject.put("new", newPass);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("change_pass", jsonChangePassObject);
            jsonObject.put("_format", "json");
            RequestTask changePassTask = new RequestTask(context, listener, jsonObject);
            changePassTask.execute(new String[]{context.getString(R.string.server_name) + String.format(context.getString(R.string.request_change_password), prefLoader.getToken())});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * receiving all categories
     */
    public void receiveAllCategories(RequestTask.OnRequestObtainedListener listener) {
        try {
            // GET with no body; the token is still formatted into request_all_categories.
            RequestTask categoriesTask = new RequestTask(context, listener, null, RequestTask.RequestType.GET);
            categoriesTask.execute(new String[]{context.getString(R.string.server_name) + String.format(context.getString(R.string.request_all_categories), prefLoader.getToken())});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * receiving needs that user "must thank"
     */
    public void receiveThanks(RequestTask.OnRequestObtainedListener listener) {
        try {
            // Same GET pattern as receiveAllCategories, using the request_must_thank path.
            RequestTask thanksTask = new RequestTask(context, listener, null, RequestTask.RequestType.GET);
            thanksTask.execute(new String[]{context.getString(R.string.server_name) + String.format(context.getString(R.string.request_must_thank), prefLoader.getToken())});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }


    /**
     * post new need form
     */
    public void createNewNeed(String name, String description, String category,
                              float lat, float lon, boolean active,
                              String give, String payment, String dateDestroy,
                              RequestTask.OnRequestObtainedListener listener) {
        // Builds need_form. description is the only field checked for null, though other null
        // strings are dropped as well by JSONObject.put.
        JSONObject jsonNeedObject = new JSONObject();
        try {
            jsonNeedObject.put("name", name);
            if (description != null) {
                jsonNeedObject.put("description", description);
            }
            jsonNeedObject.put("category", category);
            // lat and lon are floats widened to double when put, so the JSON number can show float
            // rounding; for example, 55.1f is sent as about 55.0999984741.
            jsonNeedObject.put("lat", lat);
            jsonNeedObject.put("long", lon);
            // custom gets the epoch milliseconds at build time as a decimal string. updateNeed
            // does not send this key, so it is set only when a need is created.
            jsonNeedObject.put("custom", "" + System.currentTimeMillis());
            // active, give, payment and dateDestroy pass through unchanged; a null give, payment
            // or dateDestroy leaves its key out.
            jsonNeedObject.put("active", active);
            jsonNeedObject.put("give", give);
            jsonNeedObject.put("payment", payment);
            jsonNeedObject.put("dateDestroy", dateDestroy);


            JSONObject jsonObject = new JSONObject();
            jsonObject.put("need_form", jsonNeedObject);
            jsonObject.put("_format", "json");

            // The three-argument constructor is used, with request_new_need formatted with the
            // token as the URL.
            RequestTask createNeedTask = new RequestTask(context, listener, jsonObject);
            String url = context.getString(R.string.server_name) + String.format(context.getString(R.string.request_new_need), prefLoader.getToken());
            createNeedTask.execute(new String[]{url});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * receiving needs of user
     */
    public void receiveUserNeeds(String profileId, RequestTask.OnRequestObtainedListener listener) {
        try {
            RequestTask userNeedsTask = new RequestTask(context, listener, null, RequestTask.RequestType.GET);
            // This URL is joined by hand instead of taken from a string resource: server_name +
            // "/api/user/" + profileId + "/needs?token=" + token. For example, id "42" gives
            // .../api/user/42/needs?token=....
            String urlString = context.getString(R.string.server_name) + "/api/user/" + profileId + "/needs?token=" + prefLoader.getToken();
            userNeedsTask.execute(new String[]{urlString});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * updating user's place
     */
    public void updateUserPlace(float lat, float lon, RequestTask.OnRequestObtainedListener listener) {
        JSONObject jsonPlaceObject = new JSONObject();
        try {
            // The position goes under user_place as lat and long, sent by PUT with the dialog
            // turned off.
            jsonPlaceObject.put("lat", lat);
            jsonPlaceObject.put("long", lon);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_place", jsonPlaceObject);
            jsonObject.put("_format", "json");

            RequestTask userPlaceTask = new RequestTask(context, listener, jsonObject, RequestTask.RequestType.PUT);
            String url = context.getString(R.string.server_name) + String.format(context.getString(R.string.request_user_position), prefLoader.getToken());
            userPlaceTask.setNeedDialog(false);
            userPlaceTask.execute(new String[]{url});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * searching needs
     */
    public void searchNeeds(float lat, float lon, int radius, int category, String phrase, int page, int limit, String give, String payment, JSONArray multiCategory, boolean country, RequestTask.OnRequestObtainedListener listener, boolean isSearchNeed) {
        JSONObject jsonNeedObject = new JSONObject();
        try {
            // lat, long, radius, page and limit are always in search_need, and phrase is there
            // unless it is null.
            jsonNeedObject.put("lat", lat);
            jsonNeedObject.put("long", lon);
            jsonNeedObject.put("radius", radius);
            jsonNeedObject.put("phrase", phrase);
            jsonNeedObject.put("page", page);

            // multiCategory is optional, and a null array leaves multi_category out of the body.
            if (multiCategory != null) {
            jsonNeedObject.put("multi_category", multiCategory);
            }
            jsonNeedObject.put("limit", limit);
            // category -1 means no single category: -1 omits the key, while 3 sends "category": 3.
            if (category != -1) {
            jsonNeedObject.put("category", category);
            }
            // give equal to "0", in any case, is left out of the body. A null give makes
            // equalsIgnoreCase throw a NullPointerException; the catch block logs it and no
            // request is sent.
            if (!give.equalsIgnoreCase("0")) {
            jsonNeedObject.put("give", give);
            }
            jsonNeedObject.put("payment", payment);
            // payment and country are always put, with country sent as a JSON boolean.
            jsonNeedObject.put("country", country);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("search_need", jsonNeedObject);
            jsonObject.put("_format", "json");

            RequestTask searchNeedsTask = new RequestTask(context, listener, jsonObject);
            // isSearchNeed is the value handed to setNeedDialog.
            searchNeedsTask.setNeedDialog(isSearchNeed);
            String url = context.getString(R.string.server_name) + String.format(context.getString(R.string.request_search_needs), prefLoader.getToken());
            Log.e(TAG, jsonObject.toString());
            searchNeedsTask.execute(new String[]{url});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * receiving needs in map content
     */
    public void searchNeedsMap(float latTopLeft, float lonTopLeft,
                               float latBottomRight, float lonBottomRight, int category,
                               String phrase, String give, String payment,
                               JSONArray multiCategory, boolean country,
                               RequestTask.OnRequestObtainedListener listener, boolean isSearchNeed) {
        JSONObject jsonNeedObject = new JSONObject();
        try {
            // The corners are stored as given: latTopLeft under lx, lonTopLeft under ly,
            // latBottomRight under rx and lonBottomRight under ry.
            jsonNeedObject.put("lx", latTopLeft);
            jsonNeedObject.put("ly", lonTopLeft);
            jsonNeedObject.put("rx", latBottomRight);
            jsonNeedObject.put("ry", lonBottomRight);
            jsonNeedObject.put("phrase", phrase);
            // The optional filters follow searchNeeds: multi_category only when non-null, category
            // only when not -1, and give only when not "0", where a null give throws and is
            // logged. This body has no radius, page or limit.
            if (multiCategory != null) {
            jsonNeedObject.put("multi_category", multiCategory);
            }
            if (category != -1) {
            jsonNeedObject.put("category", category);
            }
            if (!give.equalsIgnoreCase("0")) {
            jsonNeedObject.put("give", give);
            }
            jsonNeedObject.put("payment", payment);
            jsonNeedObject.put("country", country);

            JSONObject jsonObject = new JSONObject();
            // Unlike searchNeeds, the inner object is keyed rect and the URL uses
            // request_search_map.
            jsonObject.put("rect", jsonNeedObject);
            jsonObject.put("_format", "json");

            RequestTask searchNeedsTask = new RequestTask(context, listener, jsonObject);
            searchNeedsTask.setNeedDialog(isSearchNeed);
            String url = context.getString(R.string.server_name) + String.format(context.getString(R.string.request_search_map), prefLoader.getToken());
            Log.e(TAG, jsonObject.toString());
            searchNeedsTask.execute(new String[]{url});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * updating subscribed categories
     */
    public void subscribeCategories(JSONArray multiCategory, RequestTask.OnRequestObtainedListener listener) {
        try {
            JSONObject jsonObject = new JSONObject();
            // The array sits directly at the top level under categories, with no inner wrapper; a
            // null array removes the key and leaves only _format.
            jsonObject.put("categories", multiCategory);
            jsonObject.put("_format", "json");
            RequestTask subscribeCategoriesTask = new RequestTask(context, listener, jsonObject);
            String url = context.getString(R.string.server_name) + String.format(context.getString(R.string.request_category_subscribe), prefLoader.getToken());
            Log.e(TAG, jsonObject.toString());
            subscribeCategoriesTask.execute(new String[]{url});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    public class PhotoListener implements PostImageTask.OnRequestObtainedListener {
        @Override
        public void onRequestObtained() {

        }
    }

    /**
     * receiving chats list
     */
    public void getMessages(RequestTask.OnRequestObtainedListener listener) {
        try {
            // GET of the chat list, with the token formatted into request_messages_list.
            RequestTask getMessagesTask = new RequestTask(context, listener, null, RequestTask.RequestType.GET);
            getMessagesTask.execute(new String[]{context.getString(R.string.server_name) + String.format(context.getString(R.string.request_messages_list), prefLoader.getToken())});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * receiving unread messages count
     */
    public void getUnreadMessagesCount(RequestTask.OnRequestObtainedListener listener) {
        try {
            RequestTask getMessagesTask = new RequestTask(context, listener, null, RequestTask.RequestType.GET);
            // Uses the same URL style as getMessages, but with request_message_count and the
            // dialog turned off.
            getMessagesTask.setNeedDialog(false);
            getMessagesTask.execute(new String[]{context.getString(R.string.server_name) + String.format(context.getString(R.string.request_message_count), prefLoader.getToken())});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * receiving of certain chat
     */
    public void getChat(RequestTask.OnRequestObtainedListener listener, long idChat, boolean isNeedDialog) {
        try {
            RequestTask getChatTask = new RequestTask(context, listener, null, RequestTask.RequestType.GET);
            getChatTask.setNeedDialog(isNeedDialog);
            // request_chat is formatted with two arguments in order, token first and then idChat,
            // so the pattern's placeholders must follow that order.
            getChatTask.execute(new String[]{context.getString(R.string.server_name) + String.format(context.getString(R.string.request_chat), prefLoader.getToken(), idChat)});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * sending new  message
     */
    public void sendMessage(RequestTask.OnRequestObtainedListener listener, long idNeed, long idChat, String message) {
        JSONObject jsonMessageObject = new JSONObject();
        try {
            // need and chat are sent as JSON numbers and content as text, inside message_form.
            jsonMessageObject.put("need", idNeed);
            jsonMessageObject.put("chat", idChat);
            jsonMessageObject.put("content", message);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message_form", jsonMessageObject);
            jsonObject.put("_format", "json");

            RequestTask task = new RequestTask(context, listener, jsonObject);
            // Context.getString(int, Object...) formats the resource with the token, which matches
            // String.format as used elsewhere.
            task.execute(new String[]{context.getString(R.string.server_name) +
                    context.getString(R.string.request_send_message, prefLoader.getToken())});

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * receiving one need
     */
    public void receiveOneNeed(String id, RequestTask.OnRequestObtainedListener listener) {
        try {
            RequestTask needTask = new RequestTask(context, listener, null, RequestTask.RequestType.GET);
            // The id is appended right after request_one_need, with no separator added here, and
            // is followed by "?token=" and the token.
            needTask.execute(new String[]{context.getString(R.string.server_name) + context.getString(R.string.request_one_need) + id + "?token=" + prefLoader.getToken()});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * update certain need
     */
    public void updateNeed(String name, String description, String category,
                           float lat, float lon, boolean active, String id,
                           String give, String payment, String dateDestroy,
                           RequestTask.OnRequestObtainedListener listener) {
        // Sends the same fields as createNewNeed except custom, by PUT to the single-need URL
        // built as in receiveOneNeed.
        JSONObject jsonNeedObject = new JSONObject();
        try {
            jsonNeedObject.put("name", name);
            if (description != null) {
                jsonNeedObject.put("description", description);
            }
            jsonNeedObject.put("category", category);
            jsonNeedObject.put("lat", lat);
            jsonNeedObject.put("long", lon);
            jsonNeedObject.put("active", active);
            jsonNeedObject.put("give", give);
            jsonNeedObject.put("payment", payment);
            jsonNeedObject.put("dateDestroy", dateDestroy);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("need_form", jsonNeedObject);
            jsonObject.put("_format", "json");

            RequestTask updateNeedTask = new RequestTask(context, listener, jsonObject, RequestTask.RequestType.PUT);
            String url = context.getString(R.string.server_name) + context.getString(R.string.request_one_need) + id + "?token=" + prefLoader.getToken();
            updateNeedTask.execute(new String[]{url});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * close need
     */
    public void deleteOneNeed(String id, RequestTask.OnRequestObtainedListener listener) {
        try {
            JSONObject jsonObject = new JSONObject();
            // The body holds only _format, and the need is chosen by id in the URL.
            jsonObject.put("_format", "json");

            RequestTask deleteTask = new RequestTask(context, listener, jsonObject, RequestTask.RequestType.POST);
            // request_close_need is formatted with the token first and then the id.
            String urlString = context.getString(R.string.server_name) + String.format(context.getString(R.string.request_close_need), prefLoader.getToken(), id);
            deleteTask.execute(new String[]{urlString});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * сomplaint on need
     */
    public void complaintNeed(String id, RequestTask.OnRequestObtainedListener listener) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("_format", "json");
            RequestTask complaintTask = new RequestTask(context, listener, jsonObject, RequestTask.RequestType.POST);
            // Uses the same argument order as deleteOneNeed, token then id, in a POST whose body
            // holds only _format.
            String urlString = context.getString(R.string.server_name) + String.format(context.getString(R.string.request_complaint_need), prefLoader.getToken(), id);
            complaintTask.execute(new String[]{urlString});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * receiving volunteers of certain need
     */
    public void receiveNeedVolunnteers(String id, RequestTask.OnRequestObtainedListener listener) {
        try {
            RequestTask volunteersTask = new RequestTask(context, listener, null, RequestTask.RequestType.GET);
            // A hand-built URL ending "/volunnteers/?token=", with a slash before the query,
            // whereas getNeedVolunteers uses "/volunnteers?token="; both are GET requests with no
            // body.
            volunteersTask.execute(new String[]{context.getString(R.string.server_name) + "/api/need/" + id + "/volunnteers/?token=" + prefLoader.getToken()});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * respond for need
     */
    public void respondForNeed(String needId, RequestTask.OnRequestObtainedListener listener) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("_format", "json");

            // The constructor names no request type and the body holds only _format. The need id
            // travels in the path /api/need/volunteer/{needId}, with the dialog off.
            RequestTask respondTask = new RequestTask(context, listener, jsonObject);
            respondTask.setNeedDialog(false);
            String url = context.getString(R.string.server_name) + "/api/need/volunteer/" + needId + "?token=" + prefLoader.getToken();
            respondTask.execute(new String[]{url});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }


    /**
     * receiving info of certain user
     */
    public void getUserInfo(String id, RequestTask.OnRequestObtainedListener listener) {
        try {
            RequestTask getProfileTask = new RequestTask(context, listener, null, RequestTask.RequestType.GET);
            // GET of a user's info by id: server_name + "/api/user/" + id + "?token=" + token.
            getProfileTask.execute(new String[]{context.getString(R.string.server_name) + "/api/user/" + id + "?token=" + prefLoader.getToken()});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * receiving volunteers of certain need
     */
    public void getNeedVolunteers(String id, RequestTask.OnRequestObtainedListener listener) {
        try {
            RequestTask volunteersTask = new RequestTask(context, listener, null, RequestTask.RequestType.GET);
            volunteersTask.execute(new String[]{context.getString(R.string.server_name) + "/api/need/" + id + "/volunnteers?token=" + prefLoader.getToken()});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * thanking for needs
     */
    public void thankNeeds(ArrayList<Integer> needs, int needId, RequestTask.OnRequestObtainedListener listener) {
        JSONObject jsonThankObject = new JSONObject();
        try {
            // Copies the list into a JSONArray in list order, so [5, 9] becomes "volunteers":
            // [5,9]. An empty list sends an empty array; a null list throws, is logged, and
            // nothing is sent.
            JSONArray needsArray = new JSONArray();
            for (int i = 0; i < needs.size(); i++) {
                needsArray.put(needs.get(i));
            }
            jsonThankObject.put("volunteers", needsArray);
            // needId goes under id, next to the volunteers array, inside thanks.
            jsonThankObject.put("id", needId);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("thanks", jsonThankObject);
            jsonObject.put("_format", "json");

            RequestTask requestTask = new RequestTask(context, listener, jsonObject);
            requestTask.setNeedDialog(false);
            String url = context.getString(R.string.server_name) + String.format(context.getString(R.string.request_thank_needs), prefLoader.getToken());
            Log.e(TAG, jsonObject.toString());
            requestTask.execute(new String[]{url});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * registration of device token
     */
    public void regDevice(String token, RequestTask.OnRequestObtainedListener listener) {
        JSONObject jsonRegObject = new JSONObject();
        try {
            // os is fixed to "android". The token here is the device token given by the caller,
            // separate from the session token that prefLoader puts in the URL.
            jsonRegObject.put("os", "android");
            jsonRegObject.put("token", token);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("device", jsonRegObject);
            jsonObject.put("_format", "json");

            RequestTask task = new RequestTask(context, listener, jsonObject, RequestTask.RequestType.POST);
            task.setNeedDialog(false);
            task.execute(new String[]{context.getString(R.string.server_name) +
                    String.format(context.getString(R.string.request_reg_device), prefLoader.getToken())});

        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * close chat
     */
    public void blockChat(long idChat, RequestTask.OnRequestObtainedListener listener) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("_format", "json");
            RequestTask blockChatTask = new RequestTask(context, listener, jsonObject, RequestTask.RequestType.PUT);
            String url = context.getString(R.string.server_name) + String.format(context.getString(R.string.request_block_chat), prefLoader.getToken(), idChat);
            blockChatTask.setNeedDialog(false);
            blockChatTask.execute(new String[]{url});
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * user logout
     */
    public void userLogout(String token, RequestTask.OnRequestObtainedListener listener) {
        // The logout body is the bare object {"device": token}, with no wrapper and no _format
        // key, posted to request_logout formatted with the session token.
        JSONObject jsonLogoutObject = new JSONObject();
        try {
            jsonLogoutObject.put("device", token);

            RequestTask task = new RequestTask(context, listener, jsonLogoutObject, RequestTask.RequestType.POST);
            task.setNeedDialog(false);
            task.execute(new String[]{context.getString(R.string.server_name) +
                    String.format(context.getString(R.string.request_logout), prefLoader.getToken())});

        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }
}

/*
 * Wraps the app's default SharedPreferences in one shared instance that stores profile, login,
 * search, map, push and display settings. Each setting sits under a fixed string key and has a
 * typed getter and setter. setInstance must run once with a Context; until then getInstance
 * returns null. Selected needs and categories are kept as JSON array strings, which are parsed,
 * searched and rewritten on each call. A list of PhotoItem objects is held only in memory and is
 * never written to preferences.
 */
package org.obrebex.obrebex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.obrebex.obrebex.R;
import org.obrebex.obrebex.adapters.PhotoItem;

public class PreferencesLoader {

	/**
	 * Preference keys, one per getter/setter pair. Changing a key's string value leaves data
	 * already saved under the old key unreachable, and the getter will return its default instead.
	 */
	final String 
		TOKEN = "token",
		OPEN_ID = "open_id",
		PROFILE_ID = "profile_id",
		LOGIN = "login",
		PASSWORD = "password",
		LAST_LOGIN = "last_login",
		LAST_PASSWORD = "last_password",
		AVATAR = "avatar",
		AVATAR_URL = "avatar_url",
		PHOTO = "photo",
		AVATAR_FILE = "avatar_file",
		NAME = "name",
		DATEOFBIRTH = "dateofbirth",
		IS_GENDER_SET = "is_gender_set",
		IS_MALE = "is_male",
		EMAIL = "email",
		PHONE = "phone",

		CATEGORIES_RESPONSE = "categories_response",
		THANKS_COUNT = "thanks_count",
		PEOPLE_THANKS_COUNT = "people_thanks_count",

		SHOW_PHONE = "show_phone",

		ID = "id",

		SEARCH_RADIUS = "search_radius",
		SEARCH_CATEGORY = "search_category",
		SEARCH_PHRASE = "search_phrase",
		SEARCH_GIVE = "search_give",
		SEARCH_PAYMENT = "search_payment",
		SEARCH_COUNTRY = "search_country",

		PUSH_RADIUS = "push_radius",

		MAP_RADIUS = "map_radius",
		MAP_LATITUDE = "map_latitude",
		MAP_LONGITUDE = "map_longitude",
		MAP_ZOOM = "map_zoom",
		MAP_UPDATE = "map_update",
		CATEGORY_POSITION = "category_position",		
		SUBCATEGORY_POSITION = "subcategory_position",

		PUSH_CHAT_ID = "push_chat_id",
		PUSH_CHAT_ID_2 = "push_chat_id_2",
		PUSH_NEED_ID = "push_need_id",

		DISPLAY_WIDTH = "display_width",
		DISPLAY_HEIGHT = "display_height",

		FIRST_LAUNCH = "first_launch",

		VKONTAKTE_ID = "vkontakte_id",
		VKONTAKTE_NAME = "vkontakte_name",
		VKONTAKTE_SEX = "vkontakte_sex",
		UPDATE_TIME = "update_time",
		SELECTED_NEEDS = "selected_needs",
		SELECTED_CATEGORIES = "selected_categories",
		SELECTED_PUSH_CATEGORIES = "selected_push_categories",
		IS_FIRST_START = "is_first_start"
		;

	private SharedPreferences sPref;
	Context context;
	/**
	 * Shared instance. It stays null until setInstance is first called, and every later caller
	 * shares the same preferences and the same in-memory photo list.
	 */
	private static PreferencesLoader INSTANCE;
	/**
	 * Held only in memory: the list starts empty in each new process, and nothing here saves it to
	 * preferences.
	 */
	private ArrayList<PhotoItem> photoArray = new ArrayList<PhotoItem>();
	/**
	 * Formats and parses the date of birth as yyyy-MM-dd. setDateOfBirth writes with it and
	 * getDateOfBirth reads with it, so changing the pattern makes values saved earlier
	 * unparseable.
	 */
	public SimpleDateFormat sdfHyphen = new SimpleDateFormat("yyyy-MM-dd");

	private PreferencesLoader(Context context) {
		sPref = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
	}

	public static PreferencesLoader getInstance() {
		return INSTANCE;
	}

	/**
	 * Only the first call creates the instance and keeps its Context. Later calls return that same
	 * object and ignore the Context they pass.
	 */
	public static PreferencesLoader setInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new PreferencesLoader(context);
		}
		return INSTANCE;
	}

	public String getLogin() {
		return sPref.getString(LOGIN, "");
	}

	/**
	 * Every setter in this class follows this pattern: open an Editor, put one value, and commit
	 * synchronously on the calling thread. The boolean that commit returns is ignored.
	 */
	public void setLogin(String login) {
		Editor ed = sPref.edit();
		ed.putString(LOGIN, login);
		ed.commit();
	}

	public String getOpenId() {
		return sPref.getString(OPEN_ID, "");
	}

	public void setOpenId(String openId) {
		Editor ed = sPref.edit();
		ed.putString(OPEN_ID, openId);
		ed.commit();
	}

	public String getProfileId() {
		return sPref.getString(PROFILE_ID, "");
	}

	public void setProfileId(String profileId) {
		Editor ed = sPref.edit();
		ed.putString(PROFILE_ID, profileId);
		ed.commit();
	}

	public String getPassword() {
		return sPref.getString(PASSWORD, "");
	}

	public void setPassword(String password) {
		Editor ed = sPref.edit();
		ed.putString(PASSWORD, password);
		ed.commit();
	}

	public String getAvatar() {
		return sPref.getString(AVATAR, "");
	}

	public void setAvatar(String avatar) {
		Editor ed = sPref.edit();
		ed.putString(AVATAR, avatar);
		ed.commit();
	}

	public String getAvatarFilePath() {
		return sPref.getString(AVATAR_FILE, "");
	}

	public void setAvatarFilePath(String avatarFilePath) {
		Editor ed = sPref.edit();
		ed.putString(AVATAR_FILE, avatarFilePath);
		ed.commit();
	}

	public String getAvatarUrl() {
		return sPref.getString(AVATAR_URL, "");
	}

	public void setAvatarUrl(String avatarUrl) {
		Editor ed = sPref.edit();
		ed.putString(AVATAR_URL, avatarUrl);
		ed.commit();
	}

	public String getName() {
		return sPref.getString(NAME, "");
	}

	public void setName(String name) {
		Editor ed = sPref.edit();
		ed.putString(NAME, name);
		ed.commit();
	}

	/**
	 * Returns null when nothing is stored, which includes the empty string that
	 * setDateOfBirth(null) writes. It also returns null, after printing the stack trace, when the
	 * stored text doesn't match yyyy-MM-dd.
	 */
	public Date getDateOfBirth() {
		try {
			String date = sPref.getString(DATEOFBIRTH, "");
			if (date.length() != 0) {
				return sdfHyphen.parse(date);
			}
		} catch (ParseException e) {
			// sdfHyphen can't parse date - return null
			e.printStackTrace();
		}
		return null;
	}

	public int getAge() {
		Date date = getDateOfBirth();
		return getAge(date);
	}
	/**
	 * Subtracts the years, then takes one off if this year's birthday has not come yet. Example:
	 * the years differ by 30 and the months are equal, but today is day 10 and the birth day is
	 * 20, so the result is 29. With a null date both calendars hold the current time, so the
	 * result is 0.
	 */
	public int getAge(Date date) {

		Calendar now = Calendar.getInstance();
		Calendar birth = Calendar.getInstance();

		if (date != null) {
			birth.setTime(date);
		}

		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);

		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)) {
			age--;
		} else if (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
			age--;
		}
		return age;
	}

	/**
	 * A null date is stored as the empty string, which getDateOfBirth then reads back as null.
	 */
	public void setDateOfBirth(Date date) {
		Editor ed = sPref.edit();
		String dateStr = "";
		if (date != null) {
			dateStr = sdfHyphen.format(date);
		}
		ed.putString(DATEOFBIRTH, dateStr);
		ed.commit();
	}

	public boolean isMale() {
		// The default is true, so a user who never set a gender reads as male.
		return sPref.getBoolean(IS_MALE, true);
	}
	
	public String getSex() {
		// Index 1 of the sex resource array is taken for male and index 0 otherwise, so the
		// entries in that array must stay in this order.
		String[] sex = context.getResources().getStringArray(R.array.sex);
		return isMale() ? sex[1] : sex[0];
	}

	public void setMale(boolean isMale) {
		Editor ed = sPref.edit();
		ed.putBoolean(IS_MALE, isMale);
		ed.commit();

	}

	public boolean isGenderSet() {
		// The default is true, so before genderIsSet is called this reports the gender as set.
		return sPref.getBoolean(IS_GENDER_SET, true);
	}

	public void genderIsSet(boolean isGenderSet) {
		Editor ed = sPref.edit();
		ed.putBoolean(IS_GENDER_SET, isGenderSet);
		ed.commit();

	}

	public String getEmail() {
		return sPref.getString(EMAIL, "");
	}

	public void setEmail(String email) {
		Editor ed = sPref.edit();
		ed.putString(EMAIL, email);
		ed.commit();

	}

	public String getToken() {
		return sPref.getString(TOKEN, "");
	}

	public void setToken(String token) {
		Editor ed = sPref.edit();
		ed.putString(TOKEN, token);
		ed.commit();
	}

	public String getPhone() {
		return sPref.getString(PHONE, "");
	}

	public void setPhone(String phone) {
		Editor ed = sPref.edit();
		ed.putString(PHONE, phone);
		ed.commit();
	}

	public String getPhoto() {
		return sPref.getString(PHOTO, "");
	}

	public void setPhoto(String photo) {
		Editor ed = sPref.edit();
		ed.putString(PHOTO, photo);
		ed.commit();
	}

	/**
	 * Changes only the in-memory list and does not persist it. Duplicates are allowed.
	 */
	public void addPhoto(PhotoItem item) {
		photoArray.add(item);		
	}

	/**
	 * Removes every item whose path contains the given text as a substring, not just exact
	 * matches. The i-- after a removal makes the loop check the element that shifted into slot i.
	 * Example: with paths a/1.jpg and a/2.jpg, delPhoto("a/") removes both.
	 */
	public void delPhoto(String path) {
		for (int i = 0; i < photoArray.size(); i++) {
			if (photoArray.get(i).getPath().contains(path)) {
				photoArray.remove(i--);
			}
		}
	}
	
	public void clearPhotos() {
		photoArray.clear();
	}
	
	/**
	 * Throws IndexOutOfBoundsException when index is outside 0 to countPhoto()-1.
	 */
	public PhotoItem getPhoto(int index) {		
		return photoArray.get(index);
	}
	
	public int countPhoto() {		
		return photoArray.size();
	}

	/**
	 * Returns the live list itself, so a caller's additions or removals change what addPhoto,
	 * delPhoto and getPhoto see.
	 */
	public ArrayList<PhotoItem> getPhotoArray() {
		return photoArray;
	}

	public String getCategoriesResponse() {
		return sPref.getString(CATEGORIES_RESPONSE, "");
	}

	public void setCategoriesResponse(String categories_response) {
		Editor ed = sPref.edit();
		ed.putString(CATEGORIES_RESPONSE, categories_response);
		ed.commit();
	}

	public void setThanksCount(int thanksCount) {
		Editor ed = sPref.edit();
		ed.putInt(THANKS_COUNT, thanksCount);
		ed.commit();		
	}

	public int getThanksCount() {
		return sPref.getInt(THANKS_COUNT, 0);
	}

	public void setPeopleThanksCount(int peopleThanksCount) {
		Editor ed = sPref.edit();
		ed.putInt(PEOPLE_THANKS_COUNT, peopleThanksCount);
		ed.commit();		
	}

	public int getPeopleThanksCount() {
		return sPref.getInt(PEOPLE_THANKS_COUNT, 0);
	}

	public void setShowPhone(boolean showPhone) {
		Editor ed = sPref.edit();
		ed.putBoolean(SHOW_PHONE, showPhone);
		ed.commit();		
	}

	public boolean getShowPhone() {
		return sPref.getBoolean(SHOW_PHONE, false);
	}
	

	public void setId(long id) {
		Editor ed = sPref.edit();
		ed.putLong(ID, id);
		ed.commit();		
	}

	public long getId() {
		return sPref.getLong(ID, 0);
	}

	public String getSearchPhrase() {
		return sPref.getString(SEARCH_PHRASE, "");
	}

	public void setSearchPhrase(String search_phrase) {
		Editor ed = sPref.edit();
		ed.putString(SEARCH_PHRASE, search_phrase);
		ed.commit();		
	}

	public String getSearchCategory() {
		// The default is the string "0", not the empty string used by most other string getters.
		return sPref.getString(SEARCH_CATEGORY, "0");
	}

	public void setSearchCategory(String search_category) {
		Editor ed = sPref.edit();
		ed.putString(SEARCH_CATEGORY, search_category);
		ed.commit();		
	}

	public void setSearchRadius(int searchRadius) {
		Editor ed = sPref.edit();
		ed.putInt(SEARCH_RADIUS, searchRadius);
		ed.commit();		
	}

	public int getSearchRadius() {
		return sPref.getInt(SEARCH_RADIUS, 0);
	}

	public void setPushRadius(int pushRadius) {
		Editor ed = sPref.edit();
		ed.putInt(PUSH_RADIUS, pushRadius);
		ed.commit();		
	}

	public int getPushRadius() {
		// The default of 100 matches the value cleanProfile writes back.
		return sPref.getInt(PUSH_RADIUS, 100);
	}
	
	/**
	 * Resets the account fields and the two radii to their getter defaults. It leaves the open id,
	 * profile id, avatar, avatar file, last login, last password, VKontakte fields, selections and
	 * map state as they were.
	 */
	public void cleanProfile() {
		setToken("");
		setLogin("");
		setPassword("");
		setName("");
		setEmail("");
		setPhone("");
		setDateOfBirth(null);
		setAvatarUrl("");
		setPushRadius(100);
		setSearchRadius(0);
	}
	
	public void setMapRadius(int mapRadius) {
		Editor ed = sPref.edit();
		ed.putInt(MAP_RADIUS, mapRadius);
		ed.commit();		
	}

	public int getMapRadius() {
		return sPref.getInt(MAP_RADIUS, 1);
	}

	public void setMapLatitude(float mapLatitude) {
		Editor ed = sPref.edit();
		ed.putFloat(MAP_LATITUDE, mapLatitude);
		ed.commit();		
	}

	public float getMapLatitude() {
		// Falls back to the MOSCOW constant when no latitude is stored. The double is narrowed to
		// float because the value is kept as a float preference.
		return sPref.getFloat(MAP_LATITUDE, (float)MOSCOW.latitude);
	}

	public void setMapLongitude(float mapLongitude) {
		Editor ed = sPref.edit();
		ed.putFloat(MAP_LONGITUDE, mapLongitude);
		ed.commit();		
	}

	public float getMapLongitude() {
		return sPref.getFloat(MAP_LONGITUDE, (float)MOSCOW.longitude);
	}
	
	public void setCategoryPosition(int categoryPosition) {
		Editor ed = sPref.edit();
		ed.putInt(CATEGORY_POSITION, categoryPosition);
		ed.commit();
	}
	
	public void setMapZoom(float mapZoom) {
		Editor ed = sPref.edit();
		ed.putFloat(MAP_ZOOM, mapZoom);
		ed.commit();		
	}

	public float getMapZoom() {
		// With no saved zoom the map gets 12.
		return sPref.getFloat(MAP_ZOOM, 12);
	}
	

	public void setMapUpdate(boolean mapUpdate) {
		Editor ed = sPref.edit();
		ed.putBoolean(MAP_UPDATE, mapUpdate);
		ed.commit();		
	}

	public boolean getMapUpdate() {
		return sPref.getBoolean(MAP_UPDATE, true);
	}

	/**
	 * Default map centre used by getMapLatitude and getMapLongitude when no position has been
	 * saved.
	 */
	private static final LatLng MOSCOW = new LatLng(55.75222, 37.61556);	

	public int getCategoryPosition() {
		return sPref.getInt(CATEGORY_POSITION, 0);
	}

	public void setSubcategoryPosition(int subcategoryPosition) {
		Editor ed = sPref.edit();
		ed.putInt(SUBCATEGORY_POSITION, subcategoryPosition);
		ed.commit();		
	}

	public int getSubcategoryPosition() {
		return sPref.getInt(SUBCATEGORY_POSITION, 0);
	}

	public void setDisplayWidth(int width) {
		Editor ed = sPref.edit();
		ed.putInt(DISPLAY_WIDTH, width);
		ed.commit();			
	}

	public int getDisplayWidth() {
		// 0 means no width has been stored yet. getDisplayHeight below works the same way.
		return sPref.getInt(DISPLAY_WIDTH, 0);
	}

	public void setDisplayHeight(int height) {
		Editor ed = sPref.edit();
		ed.putInt(DISPLAY_HEIGHT, height);
		ed.commit();		
		
	}

	public int getDisplayHeight() {
		return sPref.getInt(DISPLAY_HEIGHT, 0);
	}
	
	public String getLastLogin() {
		return sPref.getString(LAST_LOGIN, "");
	}

	public void setLastLogin(String login) {
		Editor ed = sPref.edit();
		ed.putString(LAST_LOGIN, login);
		ed.commit();
	}

	public String getLastPassword() {
		return sPref.getString(LAST_PASSWORD, "");
	}

	public void setLastPassword(String password) {
		Editor ed = sPref.edit();
		ed.putString(LAST_PASSWORD, password);
		ed.commit();
	}

	public void setFirstLaunch(boolean isFirstLaunch) {
		Editor ed = sPref.edit();
		ed.putBoolean(FIRST_LAUNCH, isFirstLaunch);
		ed.commit();		
	}
	
	public boolean isFirstLaunch() {
		return sPref.getBoolean(FIRST_LAUNCH, true);
	}
	
	public String getVkontakteId() {
		return sPref.getString(VKONTAKTE_ID, "");
	}

	public void setVkontakteId(String openId) {
		Editor ed = sPref.edit();
		ed.putString(VKONTAKTE_ID, openId);
		ed.commit();
	}

	public String getVkontakteName() {
		return sPref.getString(VKONTAKTE_NAME, "");
	}

	public void setVkontakteName(String name) {
		Editor ed = sPref.edit();
		ed.putString(VKONTAKTE_NAME, name);
		ed.commit();
	}

	public int getVkontakteSex() {
		// -1 means no value has been stored.
		return sPref.getInt(VKONTAKTE_SEX, -1);
	}

	public void setVkontakteSex(int sex) {
		Editor ed = sPref.edit();
		ed.putInt(VKONTAKTE_SEX, sex);
		ed.commit();
	}
	
	public void setUpdateTime(long updateTime) {
		Editor ed = sPref.edit();
		ed.putLong(UPDATE_TIME, updateTime);
		ed.commit();		
	}

	public long getUpdateTime() {
		return sPref.getLong(UPDATE_TIME, 0);
	}

	/**
	 * Parses the stored JSON array of ids and checks each one. It returns false when the key is
	 * absent, because the empty default doesn't parse as JSON, and also when the stored text is
	 * not valid JSON.
	 */
	public boolean isNeedSelected(int id) {
		try {
			JSONArray jsonArray = new JSONArray(sPref.getString(SELECTED_NEEDS, ""));
			if (jsonArray != null) {
				for (int i=0;i<jsonArray.length();i++){
					if (jsonArray.optInt(i) == id) {
						return true;
					} 
				} 
			} 
		} catch (Exception e) {			
		}		
		return false;
	}
	
    /**
     * Adds id only when it is not already present, so the stored array holds no duplicates.
     * Example: with [3,5] stored, putNeedId(7) saves [3,5,7] and putNeedId(5) writes nothing. If
     * the stored text is missing or unparseable, it is replaced by a new array that holds only id.
     */
    public void putNeedId(int id) {    
    	if (!isNeedSelected(id)) {    		
    		JSONArray jsonArray;
        	try {
            	jsonArray = new JSONArray(sPref.getString(SELECTED_NEEDS, ""));        	         	     
            	jsonArray.put(id);
            } catch (Exception e) {
    			jsonArray = new JSONArray();
            	jsonArray.put(id);
    		}
			Editor ed = sPref.edit();
			ed.putString(SELECTED_NEEDS, jsonArray.toString());
			ed.commit();
        }    		    	
    } 

	public int getSearchGive() {
		return sPref.getInt(SEARCH_GIVE, 0);
	}
	
	public void setSearchGive(int search_give) {
		Editor ed = sPref.edit();
		ed.putInt(SEARCH_GIVE, search_give);
		ed.commit();				
	}

	public String getSearchPayment() {
		// The default is the string "1".
		return sPref.getString(SEARCH_PAYMENT, "1");
	}
	
	public void setSearchPayment(String search_payment) {
		Editor ed = sPref.edit();
		ed.putString(SEARCH_PAYMENT, search_payment);
		ed.commit();				
	}

	public boolean isSearchCountry() {
		return sPref.getBoolean(SEARCH_COUNTRY, true);
	}

	public void setSearchCountry(boolean search_country) {
		Editor ed = sPref.edit();
		ed.putBoolean(SEARCH_COUNTRY, search_country);
		ed.commit();		
	}

	/**
	 * Matches ids as strings, ignoring case, so "ab" and "AB" count as the same category. This
	 * returns false when nothing is stored or the text can't be parsed.
	 */
	public boolean isCategorySelected(String id) {
		try {
			JSONArray jsonArray = new JSONArray(sPref.getString(SELECTED_CATEGORIES, ""));
			if (jsonArray != null) {
				for (int i=0;i<jsonArray.length();i++){
					if (jsonArray.optString(i).equalsIgnoreCase(id)) {
						return true;
					} 
				} 
			} 
		} catch (Exception e) {			
		}		
		return false;
	}

	public boolean isPushCategorySelected(String id) {
		try {
			JSONArray jsonArray = new JSONArray(sPref.getString(SELECTED_PUSH_CATEGORIES, ""));
			if (jsonArray != null) {
				for (int i=0;i<jsonArray.length();i++){
					if (jsonArray.optString(i).equalsIgnoreCase(id)) {
						return true;
					} 
				} 
			} 
		} catch (Exception e) {			
		}		
		return false;
	}
	
	/**
	 * Works the same way as putNeedId but with string ids. Because the duplicate check ignores
	 * case, an id that differs only in case from a stored one is not added.
	 */
	public void putCategoryId(String id) {    
    	if (!isCategorySelected(id)) {    		
    		JSONArray jsonArray;
        	try {
            	jsonArray = new JSONArray(sPref.getString(SELECTED_CATEGORIES, ""));        	         	     
            	jsonArray.put(id);
            } catch (Exception e) {
    			jsonArray = new JSONArray();
            	jsonArray.put(id);
    		}
			Editor ed = sPref.edit();
			ed.putString(SELECTED_CATEGORIES, jsonArray.toString());
			ed.commit();
        }    		    	
    } 
	
	/**
	 * Same logic as putCategoryId, but applied to the separate push-category list.
	 */
	public void putPushCategoryId(String id) {    
    	if (!isPushCategorySelected(id)) {    		
    		JSONArray jsonArray;
        	try {
            	jsonArray = new JSONArray(sPref.getString(SELECTED_PUSH_CATEGORIES, ""));        	         	     
            	jsonArray.put(id);
            } catch (Exception e) {
    			jsonArray = new JSONArray();
            	jsonArray.put(id);
    		}
			Editor ed = sPref.edit();
			ed.putString(SELECTED_PUSH_CATEGORIES, jsonArray.toString());
			ed.commit();
        }    		    	
    } 

	/**
	 * Rebuilds the array without every entry equal to id, ignoring case, so duplicates are removed
	 * too. Example: ["a","B","b"] with id "b" becomes ["a"]. When nothing is stored the parse
	 * throws, the exception is swallowed and nothing is written.
	 */
	public void removeCategoryId(String id) {
		try {
			JSONArray jsonArray = new JSONArray(sPref.getString(SELECTED_CATEGORIES, ""));
			if (jsonArray != null) {
				JSONArray newJsonArr = new JSONArray();
				for (int i=0;i<jsonArray.length();i++){
					if (!jsonArray.optString(i).equalsIgnoreCase(id)) {
						newJsonArr.put(jsonArray.optString(i));					
					}
				}	
				Editor ed = sPref.edit();
				ed.putString(SELECTED_CATEGORIES, newJsonArr.toString());
				ed.commit();
			} 
		} catch (Exception e) {			
		}		
	} 
	
	/**
	 * Same rebuild as removeCategoryId, but on the push-category list.
	 */
	public void removePushCategoryId(String id) {
		try {
			JSONArray jsonArray = new JSONArray(sPref.getString(SELECTED_PUSH_CATEGORIES, ""));
			if (jsonArray != null) {
				JSONArray newJsonArr = new JSONArray();
				for (int i=0;i<jsonArray.length();i++){
					if (!jsonArray.optString(i).equalsIgnoreCase(id)) {
						newJsonArr.put(jsonArray.optString(i));					
					}
				}	
				Editor ed = sPref.edit();
				ed.putString(SELECTED_PUSH_CATEGORIES, newJsonArr.toString());
				ed.commit();
			} 
		} catch (Exception e) {			
		}		
	} 
	
    /**
     * Returns null when nothing is stored or the text can't be parsed. getPushCategoriesArray
     * returns an empty array in that case instead, so callers of this method must check for null.
     */
    public JSONArray getCategoriesArray() {    	
    	JSONArray jsonArray = null;
    	try {
        	jsonArray = new JSONArray(sPref.getString(SELECTED_CATEGORIES, "")); 
		} catch (Exception e) {
		}
    	return jsonArray;        
    }
    
    public JSONArray getPushCategoriesArray() {    	    	
    	JSONArray jsonArray;
    	try {
        	jsonArray = new JSONArray(sPref.getString(SELECTED_PUSH_CATEGORIES, ""));
		} catch (Exception e) {
			jsonArray = new JSONArray();
		}
    	return jsonArray;        
    }
    
    
    /**
     * Putting null for a key removes it, so later reads fall back to the empty default. That
     * default fails to parse, so isCategorySelected then returns false and getCategoriesArray
     * returns null.
     */
    public void clearCategoriesArray() {    	    	
    	Editor ed = sPref.edit();
		ed.putString(SELECTED_CATEGORIES, null);
		ed.commit();
    }
    
    /**
     * Removes the push-category key in the same way. After this, getPushCategoriesArray returns an
     * empty array.
     */
    public void clearPushCategoriesArray() {    	    	
    	Editor ed = sPref.edit();
		ed.putString(SELECTED_PUSH_CATEGORIES, null);
		ed.commit();
    }    
    
	public String getPushChatId() {
		// The default is null rather than the empty string, so callers can tell "never set" apart
		// from an empty id. The other two push id getters below do the same.
		return sPref.getString(PUSH_CHAT_ID, null);
	}
	
	public void setPushChatId(String chatId) {
		Editor ed = sPref.edit();
		ed.putString(PUSH_CHAT_ID, chatId);
		ed.commit();				
	}
	
	public String getPushChatId2() {
		return sPref.getString(PUSH_CHAT_ID_2, null);
	}
	
	public void setPushChatId2(String chatId) {
		Editor ed = sPref.edit();
		ed.putString(PUSH_CHAT_ID_2, chatId);
		ed.commit();				
	}
	
	public String getPushNeedId() {
		return sPref.getString(PUSH_NEED_ID, null);
	}
	
	public void setPushNeedId(String needId) {
		Editor ed = sPref.edit();
		ed.putString(PUSH_NEED_ID, needId);
		ed.commit();				
	}
	
	public boolean isFirstStart() {
		// The default is true until setFirstStart(false) is stored. This key is separate from the
		// one isFirstLaunch reads.
		return sPref.getBoolean(IS_FIRST_START, true);
	}
	
	public void setFirstStart(boolean start) {
		Editor ed = sPref.edit();
		ed.putBoolean(IS_FIRST_START, start);
		ed.commit();		
	}
	
}

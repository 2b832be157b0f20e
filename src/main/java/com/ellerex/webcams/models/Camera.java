package com.ellerex.webcams.models;

import com.ellerex.webcams.application.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One webcam: its unique name, the page to share and the image to download.
 */
public class Camera {

    private String name;
    private String url;
    private String imageUrl;

    public Camera() {
    }

    /**
     * Throws JSONException when the entry lacks one of the keys.
     */
    public Camera(JSONObject jsonObject) throws JSONException {
        name = jsonObject.getString(Constants.NAME);
        url = jsonObject.getString(Constants.URL);
        imageUrl = jsonObject.getString(Constants.IMAGE_URL);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}

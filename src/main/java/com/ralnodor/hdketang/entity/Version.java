/*
 * Version holds a release record as Serializable string fields with a getter and setter each.
 * mustUpdate and modifiedAt stay as raw strings, and no method here parses or interprets them.
 */
package com.ralnodor.hdketang.entity;

import java.io.Serializable;

public class Version implements ApplicationEntity, Serializable {

    /**
     * A fixed id, so serialization does not compute one from the class's shape.
     */
    private static final long serialVersionUID = 1L;

    private String downloadUrl;

    private String id;

    private String identifier;

    private String modifiedAt;

    /**
     * Kept as text; this class never turns it into a boolean.
     */
    private String mustUpdate;

    private String name;

    private String newFeatures;

    private String platform;

    /**
     * version is a separate string from id and name; this class compares none of them.
     */
    private String version;

    public String getDownloadUrl() {

        return downloadUrl;
    }

    public String getId() {

        return id;
    }

    public String getIdentifier() {

        return identifier;
    }

    public String getModifiedAt() {

        return modifiedAt;
    }

    public String getMustUpdate() {

        return mustUpdate;
    }

    public String getName() {

        return name;
    }

    public String getNewFeatures() {

        return newFeatures;
    }

    public String getPlatform() {

        return platform;
    }

    public String getVersion() {

        return version;
    }

    public void setDownloadUrl(String downloadUrl) {

        this.downloadUrl = downloadUrl;
    }

    public void setId(String id) {

        this.id = id;
    }

    public void setIdentifier(String identifier) {

        this.identifier = identifier;
    }

    public void setModifiedAt(String modifiedAt) {

        this.modifiedAt = modifiedAt;
    }

    public void setMustUpdate(String mustUpdate) {

        this.mustUpdate = mustUpdate;
    }

    public void setName(String name) {

        this.name = name;
    }

    public void setNewFeatures(String newFeatures) {

        this.newFeatures = newFeatures;
    }

    public void setPlatform(String platform) {

        this.platform = platform;
    }

    public void setVersion(String version) {

        this.version = version;
    }

}

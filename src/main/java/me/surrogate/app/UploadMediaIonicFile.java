package me.surrogate.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Description of one upload, with every value kept as a string. It is Parcelable for passing in
 * intents and also Serializable. The setters allow filling it step by step before use.
 */
public class UploadMediaIonicFile implements Parcelable, Serializable {
    private String url;
    private String uploadUrl;
    private String module;
    private String fileKey;
    private String fileName;
    private String mimeType;
    private String authorizationToken;
    private String paramsUserId;
    private String paramsTitle;
    private String paramsHashTags;
    private String paramsRotate;
    private String paramsWidth;
    private String paramsHeight;
    private String paramsCoverVertical;
    private String paramsCoverHorizontal;
    /**
     * Unless set, order position is "-1" and flip is "0". The no-argument constructor leaves every
     * other field null.
     */
    private String paramsOrderPosition = "-1";
    private String paramsFlip = "0";

    public UploadMediaIonicFile() {

    }

    /**
     * Reads 17 strings in the same order writeToParcel writes them. Null fields come back as null,
     * since Parcel string values may be null.
     */
    protected UploadMediaIonicFile(Parcel in) {
        url = in.readString();
        uploadUrl = in.readString();
        module = in.readString();
        fileKey = in.readString();
        fileName = in.readString();
        mimeType = in.readString();
        authorizationToken = in.readString();
        paramsUserId = in.readString();
        paramsTitle = in.readString();
        paramsHashTags = in.readString();
        paramsRotate = in.readString();
        paramsWidth = in.readString();
        paramsHeight = in.readString();
        paramsCoverVertical = in.readString();
        paramsCoverHorizontal = in.readString();
        paramsOrderPosition = in.readString();
        paramsFlip = in.readString();
    }

    public static final Creator<UploadMediaIonicFile> CREATOR = new Creator<UploadMediaIonicFile>() {
        @Override
        public UploadMediaIonicFile createFromParcel(Parcel in) {
            return new UploadMediaIonicFile(in);
        }

        @Override
        public UploadMediaIonicFile[] newArray(int size) {
            return new UploadMediaIonicFile[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public String getParamsUserId() {
        return paramsUserId;
    }

    public void setParamsUserId(String paramsUserId) {
        this.paramsUserId = paramsUserId;
    }

    public String getParamsTitle() {
        return paramsTitle;
    }

    public void setParamsTitle(String paramsTitle) {
        this.paramsTitle = paramsTitle;
    }

    public String getParamsHashTags() {
        return paramsHashTags;
    }

    public void setParamsHashTags(String paramsHashTags) {
        this.paramsHashTags = paramsHashTags;
    }

    public String getParamsRotate() {
        return paramsRotate;
    }

    public void setParamsRotate(String paramsRotate) {
        this.paramsRotate = paramsRotate;
    }

    public String getParamsWidth() {
        return paramsWidth;
    }

    public void setParamsWidth(String paramsWidth) {
        this.paramsWidth = paramsWidth;
    }

    public String getParamsHeight() {
        return paramsHeight;
    }

    public void setParamsHeight(String paramsHeight) {
        this.paramsHeight = paramsHeight;
    }

    public String getParamsCoverVertical() {
        return paramsCoverVertical;
    }

    public void setParamsCoverVertical(String paramsCoverVertical) {
        this.paramsCoverVertical = paramsCoverVertical;
    }

    public String getParamsCoverHorizontal() {
        return paramsCoverHorizontal;
    }

    public void setParamsCoverHorizontal(String paramsCoverHorizontal) {
        this.paramsCoverHorizontal = paramsCoverHorizontal;
    }

    public String getParamsFlip() {
        return paramsFlip;
    }

    public void setParamsFlip(String paramsFlip) {
        this.paramsFlip = paramsFlip;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getParamsOrderPosition() {
        return paramsOrderPosition;
    }

    public void setParamsOrderPosition(String paramsOrderPosition) {
        this.paramsOrderPosition = paramsOrderPosition;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any new field has to be appended here and read at the same position in the Parcel
        // constructor. Otherwise every later field is read into the wrong member.
        dest.writeString(url);
        dest.writeString(uploadUrl);
        dest.writeString(module);
        dest.writeString(fileKey);
        dest.writeString(fileName);
        dest.writeString(mimeType);
        dest.writeString(authorizationToken);
        dest.writeString(paramsUserId);
        dest.writeString(paramsTitle);
        dest.writeString(paramsHashTags);
        dest.writeString(paramsRotate);
        dest.writeString(paramsWidth);
        dest.writeString(paramsHeight);
        dest.writeString(paramsCoverVertical);
        dest.writeString(paramsCoverHorizontal);
        dest.writeString(paramsOrderPosition);
        dest.writeString(paramsFlip);
    }
}

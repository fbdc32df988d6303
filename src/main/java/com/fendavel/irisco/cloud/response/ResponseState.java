/*
 * Common status part of a cloud reply: result code, HTTP-like status, error text and its code id,
 * field validation errors, and the raw "response" payload. fromJson copies only the keys present,
 * so values from a previous parse or setter survive when a key is missing. getErrorText falls back
 * to joining the validation error texts and caches that join. The object can be sent through an
 * Android Parcel, which carries the result, validation errors, both error strings and status, but
 * not the exception or the raw payload.
 */
package com.fendavel.irisco.cloud.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.fendavel.irisco.cloud.model.ValidationError;
import com.fendavel.irisco.utils.CommonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseState implements Parcelable {
    /**
     * 0 unless a reply or setResult supplies another value; the wrapper classes treat 0 as
     * success.
     */
    private int result = 0;
    private ArrayList<ValidationError> validationErrors;
    private String errorText;
    private String errorTextCodeID;
    private int status;

    /**
     * Set only by callers through setException; fromJson never fills it, and it is not written to
     * a Parcel.
     */
    private Exception exception;

    /**
     * Held as Object because the payload may be a JSON object, array or plain value; it is not
     * parcelled.
     */
    private Object responseJSON;

    public ResponseState() {
        super();
    }

    public void fromJson(JSONObject response) {

        try {

            if (!response.isNull("result")) {
                setResult(response.getInt("result"));
            }

            if (!response.isNull("validationErrors")) {

                // A fresh list replaces any earlier one, so errors from a previous parse are not
                // mixed in.
                validationErrors = new ArrayList<>();
                JSONArray jsonArray = response.getJSONArray("validationErrors");
                int length = jsonArray.length();

                for (int i = 0; i < length; i++) {
                    // Each entry must be a JSON object; any other entry throws and stops the loop,
                    // keeping the errors added so far.
                    JSONObject objectAt = jsonArray.getJSONObject(i);
                    ValidationError validationError = new ValidationError();
                    validationError.fromJson(objectAt);
                    validationErrors.add(validationError);
                }
            }

            // The code id is read before the text because processServerErrorMsg receives it;
            // reversing the two would pass a stale or null id.
            if (!response.isNull("errorTextCodeID")) {
                setErrorTextCodeID(response.getString("errorTextCodeID"));
            }

            if (!response.isNull("errorText")) {
                String errorText = response.getString("errorText");
                errorText = CommonUtils.getInstance().processServerErrorMsg(errorText, errorTextCodeID);
                setErrorText(errorText);
            }

            if (!response.isNull("status")) {
                setStatus(response.getInt("status"));
            }

            if (!response.isNull("response")) {
                // get keeps the payload in its JSON type, whatever it is.
                setResponseJSON(response.get("response"));
            }


        } catch (JSONException e) {
            // The error is printed and swallowed; fields set before the failing key keep their new
            // values.
            e.printStackTrace();
        }
    }

    public int getResult() {
        return result;
    }

    /**
     * -1 marks a request that failed before a reply could be parsed.
     */
    public void setResult(int result) {
        this.result = result;
    }

    public ArrayList<ValidationError> getValidationErrors() {
        return validationErrors;
    }

    public void setValidationErrors(ArrayList<ValidationError> validationErrors) {
        this.validationErrors = validationErrors;
    }

    public String getErrorText() {

        // A null text is replaced by the joined validation texts and cached in the field, so
        // validation errors added later do not change it, and this getter never returns null. For
        // errors with texts "Bad name" and "" the result is "Bad name\n"; with no errors it is "".
        if (errorText == null) {

            errorText = "";
            if (validationErrors != null && validationErrors.size() > 0) {
                for (ValidationError error : validationErrors) {
                    errorText += ((error.getErrorText() != null && error.getErrorText().length() > 0) ?
                            error.getErrorText() + '\n' : "");

                }

            }
        }

        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public String getErrorTextCodeID() {
        return errorTextCodeID;
    }

    public void setErrorTextCodeID(String errorTextCodeID) {
        this.errorTextCodeID = errorTextCodeID;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setException(Exception e) {
        this.exception = e;
    }

    public Exception getException() {
        return exception;
    }

    public void setResponseJSON(Object responseJSON) {
        this.responseJSON = responseJSON;
    }

    public Object getResponseJSON() {
        return responseJSON;
    }

    /**
     * Used by Android to rebuild instances from a Parcel, through the protected constructor below.
     */
    public static final Parcelable.Creator<ResponseState> CREATOR = new Parcelable.Creator<ResponseState>() {
        public ResponseState createFromParcel(Parcel in) {

            return new ResponseState(in);
        }

        public ResponseState[] newArray(int size) {
            return new ResponseState[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: result, list, errorText, errorTextCodeID,
     * status; any change to one side must be made to the other.
     */
    protected ResponseState(Parcel in) {
        result = in.readInt();
        // Starts from an empty list, so after unparcelling validationErrors is non-null even if a
        // null list was written.
        validationErrors = new ArrayList<ValidationError>();
        in.readList(validationErrors, ValidationError.class.getClassLoader());
        errorText = in.readString();
        errorTextCodeID = in.readString();
        status = in.readInt();
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(result);
        // Written with writeList, so each ValidationError must be a type Parcel can write.
        dest.writeList(validationErrors);
        dest.writeString(errorText);
        dest.writeString(errorTextCodeID);
        dest.writeInt(status);
    }

    @Override
    public String toString() {
        return "ResponseState{" +
                "result=" + result +
                ", validationErrors=" + validationErrors +
                ", errorText='" + errorText + '\'' +
                ", errorTextCodeID='" + errorTextCodeID + '\'' +
                ", status=" + status +
                '}';
    }
}

/*
 * Holds a quiz user's id, display name and organisation. Gson maps them to and from the JSON keys
 * user_id, user_name and org, and the class travels between Android components as a Parcelable.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class QuizUser implements Parcelable {
    @SerializedName("user_id")
    String userId;

    @SerializedName("user_name")
    String userName;

    @SerializedName("org")
    String org;

    public QuizUser(String userId, String userName, String org) {
        this.userId = userId;
        // An empty name is stored as "N.A", and a null name makes isEmpty throw.
        if (userName.isEmpty()){
            this.userName = "N.A";
        } else {
            this.userName = userName;
        }
        this.org = org;

    }

    public String getUserId(){
        return userId;
    }

    public String getUserName(){
        return userName;
    }
    public void setUserName(String userName){
        this.userName = userName;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written as userId, userName, org, and the Parcel constructor must read them
        // back in that same order.
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(org);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QuizUser> CREATOR = new Creator<QuizUser>() {
        @Override
        public QuizUser createFromParcel(Parcel in) {
            return new QuizUser(in);
        }

        @Override
        public QuizUser[] newArray(int size) {
            return new QuizUser[size];
        }
    };

    /**
     * Restores the fields exactly as they were written, so the "N.A" substitution of the public
     * constructor does not apply here.
     */
    protected QuizUser(Parcel in) {
        userId = in.readString();
        userName = in.readString();
        org = in.readString();
    }
}

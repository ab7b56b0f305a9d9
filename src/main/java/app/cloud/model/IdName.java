/*
 * Gson-mapped pair of a numeric id and a name, exposed through read-only getters.
 */
package app.cloud.model;

import com.google.gson.annotations.SerializedName;

public class IdName {
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}

/*
 * Room entity describing one stored incident, mapped to the Incident table with one column per
 * field. The integer id is the autoincrement key. Boolean and String fields are nullable and are
 * stored as INTEGER and TEXT. The public fields are mirrored by plain getters and setters, which
 * the DAO uses to bind and fill values.
 */
package ci.smile.sodeci_mobile.entities.models;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

@Entity
public class Incident {



    /**
     * Leaving id at 0 on a new object lets the insert assign a fresh key; a nonzero id targets
     * that existing row for replace or delete.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;


    @ColumnInfo(name = "lieuxIncident")
    public String lieuxIncident;

    @ColumnInfo(name = "descriptionIncident")
    public String descriptionIncident;


    /**
     * A boxed Boolean is used so that absence (null) is kept apart from false; it is stored as an
     * integer column.
     */
    @ColumnInfo(name = "operationnel")
    public Boolean operationnel;


    @ColumnInfo(name = "heureIncident")
    public String heureIncident;


    /**
     * Date and time are kept as free-form strings, so no date validation or ordering by time
     * happens in the database.
     */
    @ColumnInfo(name = "dateIncident")
    public String dateIncident;


    @ColumnInfo(name = "titreIncident")
    public String titreIncident;


    @ColumnInfo(name = "contacts")
    public String contacts;


    /**
     * Stored with TEXT affinity, so whatever string form the photo takes is stored verbatim.
     */
    @ColumnInfo(name = "photo",typeAffinity = ColumnInfo.TEXT)
    public String photo;

    public int getId() {
        return id;
    }

    public String getLieuxIncident() {
        return lieuxIncident;
    }

    public String getDescriptionIncident() {
        return descriptionIncident;
    }

    public Boolean getOperationnel() {
        return operationnel;
    }

    public String getHeureIncident() {
        return heureIncident;
    }

    public String getDateIncident() {
        return dateIncident;
    }

    public String getTitreIncident() {
        return titreIncident;
    }

    public String getContacts() {
        return contacts;
    }

    public String getPhoto() {
        return photo;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLieuxIncident(String lieuxIncident) {
        this.lieuxIncident = lieuxIncident;
    }

    public void setDescriptionIncident(String descriptionIncident) {
        this.descriptionIncident = descriptionIncident;
    }

    public void setOperationnel(Boolean operationnel) {
        this.operationnel = operationnel;
    }

    public void setHeureIncident(String heureIncident) {
        this.heureIncident = heureIncident;
    }

    public void setDateIncident(String dateIncident) {
        this.dateIncident = dateIncident;
    }

    public void setTitreIncident(String titreIncident) {
        this.titreIncident = titreIncident;
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }


}

/*
 * Gson builds it from JSON by writing fields through reflection, so members and user, which have
 * no setters, are filled only from parsed data. Any key missing from the event leaves its field
 * null.
 */
package com.lanrovik.kaitomm.care.data.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A group video room as the signalling "meeting" events carry it: its members and, in a reply to
 * the own user's request, that user.
 */
public class RoomModel {
    // The meeting events' own "id" names the event, so the room's id travels as "roomId".
    @SerializedName("roomId")
    private String id;
    private String name;
    private String type;
    private String project;
    private List<RoomMemberModel> members;
    private RoomMemberModel user;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getProject() { return project; }
    public void setProject(String project) { this.project = project; }
    /**
     * Returns the held list itself, or null when the event carried no members; a caller that
     * changes it changes this room.
     */
    public List<RoomMemberModel> getMembers() { return members; }
    public RoomMemberModel getUser() { return user; }
}

/*
 * A Java bean whose accessors only store and return: nothing is validated or defaulted. Every
 * field starts null and stays null unless parsed data or a setter fills it.
 */
package com.lanrovik.kaitomm.care.data.models;

/**
 * A member of a group video room: the signalling id and video of the member's device, with the
 * name and role shown on its tile.
 */
public class RoomMemberModel {
    private String id;
    private String robotId;
    private String videoId;
    private String name;
    /**
     * Kept as a plain string; nothing here maps it to a role.
     */
    private String roleId;
    private String username;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getRobotId() { return robotId; }
    public void setRobotId(String robotId) { this.robotId = robotId; }
    public String getVideoId() { return videoId; }
    public void setVideoId(String videoId) { this.videoId = videoId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
}

/*
 * Holds one tourney's index, bitfield, description, join, watch and info command strings and
 * confirmation text, with plain getters and setters and a toString that lists every field. Every
 * field is an object type and stays null until it is set.
 */
package com.telbeza.chess.server;

public class TourneyInfo {
    /**
     * TourneyInfoComparator sorts on this field, so it must be set before a list of tourneys is
     * sorted.
     */
    Integer index;
    Integer bitfield;
    /**
     * TourneyInfoAdapter shows this as the row text and scans it for tags, so it must be non-null
     * before the adapter's changed runs.
     */
    String description;
    String joinCommand;
    String watchCommand;
    String infoCommand;
    String confirmText;
    
    @Override
    public String toString() {
        return "TourneyInfo [index=" + index + ", bitfield=" + bitfield
                + ", description=" + description + ", joinCommand="
                + joinCommand + ", watchCommand=" + watchCommand
                + ", infoCommand=" + infoCommand + ", confirmText="
                + confirmText + "]";
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Integer getBitfield() {
        return bitfield;
    }

    public void setBitfield(Integer bitfield) {
        this.bitfield = bitfield;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getJoinCommand() {
        return joinCommand;
    }

    public void setJoinCommand(String joinCommand) {
        this.joinCommand = joinCommand;
    }

    public String getWatchCommand() {
        return watchCommand;
    }

    public void setWatchCommand(String watchCommand) {
        this.watchCommand = watchCommand;
    }

    public String getInfoCommand() {
        return infoCommand;
    }

    public void setInfoCommand(String infoCommand) {
        this.infoCommand = infoCommand;
    }

    public String getConfirmText() {
        return confirmText;
    }


    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }
    
    
}

// Stand-in for the channel SDK's role data: keeps what its setters set.
package com.zongwan.game.sdk;

public class ZwUserExtraData {
    public String dataType, roleID, roleName, roleLevel, serverID, serverName, vip, power;
    public String partyID, partyName, professionID, professionName, partyMasterID, partyMasterName;
    public long roleCreateTime;
    public int moneyNum, roleGender;

    public void setDataType(String dataType) { this.dataType = dataType; }
    public void setRoleID(String roleID) { this.roleID = roleID; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
    public void setRoleLevel(String roleLevel) { this.roleLevel = roleLevel; }
    public void setRoleCreateTime(long roleCreateTime) { this.roleCreateTime = roleCreateTime; }
    public void setServerID(String serverID) { this.serverID = serverID; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public void setMoneyNum(int moneyNum) { this.moneyNum = moneyNum; }
    public void setVip(String vip) { this.vip = vip; }
    public void setRoleGender(int roleGender) { this.roleGender = roleGender; }
    public void setPower(String power) { this.power = power; }
    public void setPartyID(String partyID) { this.partyID = partyID; }
    public void setPartyName(String partyName) { this.partyName = partyName; }
    public void setProfessionID(String professionID) { this.professionID = professionID; }
    public void setProfessionName(String professionName) { this.professionName = professionName; }
    public void setPartyMasterID(String partyMasterID) { this.partyMasterID = partyMasterID; }
    public void setPartyMasterName(String partyMasterName) { this.partyMasterName = partyMasterName; }
}

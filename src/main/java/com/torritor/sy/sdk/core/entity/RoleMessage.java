/*
 * Immutable record of a game role: ids, name, level, guild, battle power, total recharge, access
 * token and VIP level. All values are set once in the constructor and read through getters.
 * GameExample returns role 1001 at level 30 with VIP 5.
 */
package com.torritor.sy.sdk.core.entity;

/**
 * 游戏角色信息，由游戏通过 SyEventCallback.getRoleMessage() 提供
 */
public class RoleMessage {
    private final String roleId;
    private final String roleName;
    private final int level;
    private final String guild;
    private final long battlePower;
    private final long totalRecharge;
    private final String accessToken;
    private final int vipLevel;

    /**
     * Arguments follow field order. Two Strings and two longs sit side by side, so swapping roleId
     * with roleName, or battlePower with totalRecharge, still compiles.
     */
    public RoleMessage(String roleId, String roleName, int level, String guild, long battlePower,
                       long totalRecharge, String accessToken, int vipLevel) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.level = level;
        this.guild = guild;
        this.battlePower = battlePower;
        this.totalRecharge = totalRecharge;
        this.accessToken = accessToken;
        this.vipLevel = vipLevel;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public int getLevel() {
        return level;
    }

    public String getGuild() {
        return guild;
    }

    public long getBattlePower() {
        return battlePower;
    }

    public long getTotalRecharge() {
        return totalRecharge;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getVipLevel() {
        return vipLevel;
    }
}

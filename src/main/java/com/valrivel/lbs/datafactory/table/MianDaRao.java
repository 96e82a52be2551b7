/*
 * ORMLite row holding one on/off flag as an int. It has no user or card column, so the flag is not
 * tied to any card.
 */
package com.valrivel.lbs.datafactory.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 免打扰开关状态：ischeck 1 为开启，0 为关闭。
 */
@DatabaseTable(tableName = "miandarao")
public class MianDaRao {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int ischeck;

    public MianDaRao() {
    }

    public int getIscheck() {
        return ischeck;
    }

    public void setIscheck(int ischeck) {
        this.ischeck = ischeck;
    }
}

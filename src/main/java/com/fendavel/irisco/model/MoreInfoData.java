package com.fendavel.irisco.model;

import com.fendavel.irisco.cloud.model.ArmFailSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Why arming failed, for one fail source: each reason text with the partitions it applies to,
 * and the names of those partitions.
 */
public class MoreInfoData
{
    private ArmFailSource source;
    private final Map<String, String> reasons = new LinkedHashMap<>();
    private final List<String> description = new ArrayList<>();

    /**
     * The entry of list for source, or null when it has none.
     */
    public static MoreInfoData find(List<MoreInfoData> list, ArmFailSource source)
    {
        if (list == null) {
            return null;
        }
        for (MoreInfoData data : list) {
            if (data != null && data.source == source) {
                return data;
            }
        }
        return null;
    }

    public ArmFailSource getSource()
    {
        return source;
    }

    public void setSource(ArmFailSource source)
    {
        this.source = source;
    }

    public Map<String, String> getReasons()
    {
        return reasons;
    }

    public List<String> getDescription()
    {
        return description;
    }
}

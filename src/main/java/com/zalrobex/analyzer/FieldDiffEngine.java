/*
 * Compares two field lists by field name and reports added, type-changed and removed fields. Both
 * lists are first turned into insertion-ordered maps. The result lists added and modified fields
 * in new-list order, then removed fields in old-list order. Only the name and the type string are
 * compared, so a field whose other properties change but whose type stays the same is not
 * reported.
 */
package com.zalrobex.analyzer;

import com.zalrobex.model.FieldChange;
import com.zalrobex.model.FieldInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldDiffEngine {

    public List<FieldChange> diff(List<FieldInfo> oldFields, List<FieldInfo> newFields) {
        Map<String, FieldInfo> oldMap = toMap(oldFields);
        Map<String, FieldInfo> newMap = toMap(newFields);
        List<FieldChange> changes = new ArrayList<>();

        // The first pass walks the new fields: a name absent from the old map counts as added, and
        // a name present in both counts as modified only when the type strings differ.
        for (Map.Entry<String, FieldInfo> entry : newMap.entrySet()) {
            FieldInfo oldField = oldMap.get(entry.getKey());
            FieldInfo newField = entry.getValue();
            if (oldField == null) {
                changes.add(FieldChange.added(newField));
                continue;
            }
            // Example: old `Integer age` and new `Long age` give one modified change with the
            // detail "Integer → Long". A field that only moved position gives nothing.
            if (!oldField.getType().equals(newField.getType())) {
                changes.add(FieldChange.modified(oldField, newField, buildTypeDetail(oldField, newField)));
            }
        }

        // The second pass catches names that exist only in the old map and reports them as
        // removed.
        for (Map.Entry<String, FieldInfo> entry : oldMap.entrySet()) {
            if (!newMap.containsKey(entry.getKey())) {
                changes.add(FieldChange.removed(entry.getValue()));
            }
        }

        return changes;
    }

    private Map<String, FieldInfo> toMap(List<FieldInfo> fields) {
        Map<String, FieldInfo> map = new LinkedHashMap<>();
        for (FieldInfo field : fields) {
            // If a list holds the same name twice, the later field replaces the earlier one in the
            // map.
            map.put(field.getName(), field);
        }
        return map;
    }

    private String buildTypeDetail(FieldInfo oldField, FieldInfo newField) {
        if (oldField.getType().equals(newField.getType())) {
            return "";
        }
        return oldField.getType() + " → " + newField.getType();
    }
}

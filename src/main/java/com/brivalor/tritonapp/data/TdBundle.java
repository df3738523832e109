package com.brivalor.tritonapp.data;

import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.util.StringUtil;

import java.text.Collator;
import java.util.HashSet;

/**
 * Helpers for Bundles that carry a unique string "Id" key.
 */
public abstract class TdBundle
{
    public static final String LONG_ID_HASH = "IdHash";

    /** Clé unique */
    public static final String STR_ID = "Id";


    /**
     * Défini une clé STR_ID par défaut, si non spécifiée.
     * La clé générée est composée du nom de la classe et du nom de l'objet.
     * @param bundle        Bundle.
     * @param className     Nom de la classe du bundle.
     * @param objName       Nom descriptif du bundle.
     */
    public static void putDefaultId(Bundle bundle, String className, String objName)
    {
        if (bundle == null) {
            return;
        }

        // An existing non-empty Id is kept; only missing or empty ones get the generated value.
        if (TextUtils.isEmpty(bundle.getString(STR_ID))) {
            bundle.putString(STR_ID, StringUtil.scrubString(className + "_" + objName));
        }
    }


    /**
     * Vérifie si 2 bundles sont identiques, sur base de leur clé unique
     *
     * @param a Bundle A
     * @param b Bundle B
     * @return TRUE si identiques
     */
    public static boolean equals(Bundle a, Bundle b)
    {
        if (a == b) {
            return true;
        }
        else if (a == null || b == null) {
            return false;
        }

        // Deux objets sont identiques s'ils possèdent le même ID
        return TextUtils.equals(a.getString(STR_ID), b.getString(STR_ID));
    }


    /**
     * Base for sorting bundles: bundles whose Ids are in the on-top set come first, then the
     * subclass ordering applies.
     */
    public abstract static class Comparator implements java.util.Comparator<Bundle>
    {
        private HashSet<String> mOnTopItemIds;
        private Bundle mSortBundle;
        protected final Collator mCollator = Collator.getInstance();


        public Comparator()
        {
            // Primary strength ignores case and accents, so "eclair" and "Éclair" compare equal.
            mCollator.setStrength(Collator.PRIMARY);
        }


        @Override
        public int compare(Bundle a, Bundle b)
        {
            int rc = 0;

            // Without a sort bundle that has an Id, every pair compares as 0, leaving a stable
            // sort's order unchanged.
            if (!TdBundle.equals(a, b) && getSortId() != null) {
                // Priorité accordée aux items sur le dessus
                if (mOnTopItemIds != null && !mOnTopItemIds.isEmpty()) {
                    rc = compareOnTopItems(a, b);
                }

                // Utilise la sous-classe pour faire la comparaison
                if (rc == 0) {
                    rc = internalCompare(a, b);
                }
            }

            return rc;
        }


        public void setOnTopItemIds(HashSet<String> onTopItemIds)
        {
            mOnTopItemIds = onTopItemIds;
        }


        public String getSortId()
        {
            return (mSortBundle == null ? null : mSortBundle.getString(TdBundle.STR_ID));
        }


        public void setSortBundle(Bundle sortBundle)
        {
            mSortBundle = sortBundle;
        }


        protected int compareOnTopItems(Bundle a, Bundle b)
        {
            // Les items sur le dessus passent en premier
            if (mOnTopItemIds != null && !mOnTopItemIds.isEmpty()) {
                String aId = a.getString(TdBundle.STR_ID);
                boolean aIsOnTop = mOnTopItemIds.contains(aId);

                String bId = b.getString(TdBundle.STR_ID);
                boolean bIsOnTop = mOnTopItemIds.contains(bId);

                if (aIsOnTop != bIsOnTop) {
                    return (aIsOnTop ? -1 : 1);
                }
            }
            return 0;
        }


        /**
         * Bundles missing the field sort after those that have it; two missing compare equal.
         */
        protected int compareStrField(Bundle a, Bundle b, String strId)
        {
            int rc;
            String aVal = a.getString(strId);

            if (aVal == null && b.getString(strId) == null) {
                rc = 0;
            }
            else if (aVal == null) {
                rc = 1;
            }
            else {
                String bVal = b.getString(strId);
                if (bVal == null) {
                    rc = -1;
                }
                else {
                    rc = mCollator.compare(aVal, bVal);
                }
            }

            return rc;
        }


        protected abstract int internalCompare(Bundle a, Bundle b);
    }
}

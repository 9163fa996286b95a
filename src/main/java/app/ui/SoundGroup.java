package app.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * Grupo de sons para um ID de setting
 */
final class SoundGroup {

    final int id;
    final ArrayList entries = new ArrayList();
    /**
     * Sum of entry probabilities, kept in step by addEntry.
     */
    int totalWeight;

    SoundGroup(int id) {
        this.id = id;
    }

    final void addEntry(SoundEntry entry) {
        entries.add(entry);
        totalWeight += entry.probability;
    }

    /**
     * Escolhe uma entrada baseado nas probabilidades
     */
    final SoundEntry pickEntry(Random rnd) {
        if (entries.isEmpty()) {
            return null;
        }
        
        // Se há apenas uma entrada, retorna-a
        if (entries.size() == 1) {
            // A single entry is returned even when its weight is 0.
            return (SoundEntry) entries.get(0);
        }
        
        // Escolher baseado nos pesos
        if (totalWeight <= 0) {
            // Sem pesos, escolher uniformemente
            return (SoundEntry) entries.get(rnd.nextInt(entries.size()));
        }
        
        // Roll entre 1 e totalWeight
        int roll = rnd.nextInt(totalWeight) + 1;
        // Roll is in 1..totalWeight. With weights 30 and 70, rolls 1–30 pick the first and 31–100
        // the second. Zero-weight entries are never chosen here.
        int cumulative = 0;
        
        for (Iterator iter = entries.iterator(); iter.hasNext();) {
            SoundEntry entry = (SoundEntry) iter.next();
            cumulative += entry.probability;
            if (roll <= cumulative) {
                return entry;
            }
        }
        
        // Fallback: última entrada
        return (SoundEntry) entries.get(entries.size() - 1);
    }

}

/*
 * Data-access contract for searching drugs by text, loading one drug's details, and screening
 * selected drugs for interactions.
 */
package com.torleno.druginteractionsnative.db;

import java.util.List;

public interface InteractionsDao {
    List<DrugSummaryInfo> fetchDrugSummary(String summaryQuery);

    List<DrugSummaryInfo> fetchDrugDetails(long drugId);

    String getDbPathname();

    List<InteractionResultInfo> fetchInteractionResults(List<Long> selectedDrugIds);
}

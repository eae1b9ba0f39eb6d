-- Stands in for the data of the content database the content service delivers (made-up sample
-- content). Tokens resolved by ContentService when it builds a bundle: {today+N} / {today-N} is a
-- date N days from today as MM/dd/yyyy; {padlockdate} is the content expiry as yyyyMMMdd.

INSERT INTO dict_severity VALUES (1, 'Contraindicated'), (2, 'Major'), (3, 'Moderate'), (4, 'Minor');
INSERT INTO dict_onset VALUES (1, 'Rapid'), (2, 'Delayed'), (3, 'Not Specified');
INSERT INTO dict_evidence VALUES (1, 'Excellent'), (2, 'Good'), (3, 'Fair');

INSERT INTO app_about VALUES ('4.2.0', '{padlockdate}');

INSERT INTO enterprise_users VALUES
  ('{today-30}', '{today+400}', 'active-pass', 0),
  ('{today-300}', '{today+2}', 'expiring-pass', 0),
  ('{today-400}', '{today-2}', 'ended-pass', 0),
  ('{today-30}', '{today+400}', 'flagged-pass', 1);

-- 101 is one drug under two names.
INSERT INTO drug_idx VALUES (101, 'Warfarin'), (101, 'Coumadin'), (102, 'Aspirin'), (103, 'Simvastatin'),
  (104, 'Clarithromycin'), (105, 'Amiodarone'), (106, 'Heparin Sodium'), (107, 'Acetaminophen'),
  (108, 'Ibuprofen'), (109, 'Digoxin'), (110, 'Fluconazole');
INSERT INTO drug_generic_name VALUES (101, 'Warfarin Sodium'), (102, 'Acetylsalicylic Acid'),
  (103, 'Simvastatin'), (104, 'Clarithromycin'), (105, 'Amiodarone Hydrochloride'), (106, 'Heparin'),
  (107, 'Acetaminophen'), (108, 'Ibuprofen'), (109, 'Digoxin'), (110, 'Fluconazole');

-- Screening items: route 1 oral, 2 intravenous; gm_af_code 0 is the general entry of a gm_id.
-- 1022 is a specific aspirin form no listed drug maps to; it is reached only through int_xref.
-- 1051/1052: the same gm/af under two routes. 1071 (Acetaminophen) is in no int_xref row.
INSERT INTO int_screen_items VALUES
  (1011, 'WARFARIN', 501, 1, 1),
  (1021, 'ASPIRIN', 502, 0, 1),
  (1022, 'ASPIRIN', 502, 7, 1),
  (1031, 'SIMVASTATIN', 503, 1, 1),
  (1041, 'CLARITHROMYCIN', 504, 1, 1),
  (1051, 'AMIODARONE', 505, 1, 1),
  (1052, 'AMIODARONE', 505, 1, 2),
  (1061, 'HEPARIN', 506, 1, 2),
  (1071, 'ACETAMINOPHEN', 507, 1, 1),
  (1081, 'IBUPROFEN', 508, 1, 1),
  (1091, 'DIGOXIN', 509, 1, 1),
  (1101, 'FLUCONAZOLE', 510, 1, 1);
INSERT INTO int_drug_ingredients VALUES (101, 1011), (102, 1021), (103, 1031), (104, 1041), (105, 1051),
  (105, 1052), (106, 1061), (107, 1071), (108, 1081), (109, 1091), (110, 1101);

-- Pairs. Most are stored in one direction only, with the selected drug on either side (found by the
-- two halves of the single-drug UNION); 2001 and 2002 are stored in both directions (the UNION
-- merges them for one drug; for several drugs the equal titles are adjacent and the repeat dropped).
INSERT INTO int_xref VALUES
  (1031, 1041, 2001), (1041, 1031, 2001),
  (1011, 1021, 2002), (1021, 1011, 2002),
  -- Warfarin alone: the af 0 row (1021) of gm 502 comes first, so the af 7 row (1022) is dropped.
  (1011, 1022, 2002),
  (1051, 1011, 2003),
  (1101, 1011, 2004),
  -- Amiodarone alone: 1051 (route 1) is kept and 1052 (same gm/af, route 2) dropped. Digoxin alone
  -- gets both rows (routes are filtered only on the selected side).
  (1051, 1091, 2005), (1052, 1091, 2005),
  (1031, 1051, 2006),
  (1081, 1021, 2007),
  (1011, 1081, 2008),
  (1041, 1091, 2009),
  (1061, 1021, 2010),
  (1091, 1061, 2011),
  (1031, 1101, 2012),
  (1011, 1031, 2013);

-- doc_id, severity, evidence, onset, interaction effect
INSERT INTO int_warn_mono VALUES
  (2001, 1, 2, 2, 'increased risk of myopathy or rhabdomyolysis'),
  (2002, 2, 1, 1, 'increased risk of bleeding'),
  (2003, 2, 1, 2, 'increased risk of bleeding'),
  (2004, 2, 2, 2, 'increased risk of bleeding'),
  (2005, 2, 1, 1, 'increased digoxin exposure and risk of toxicity'),
  (2006, 2, 2, 2, 'increased risk of myopathy or rhabdomyolysis'),
  (2007, 3, 2, 1, 'reduced cardioprotective effect of aspirin'),
  (2008, 2, 2, 3, 'increased risk of gastrointestinal bleeding'),
  (2009, 3, 2, 2, 'increased digoxin concentrations'),
  (2010, 2, 2, 1, 'increased risk of bleeding'),
  (2011, 4, 3, 2, 'partial reduction of the anticoagulant effect of heparin'),
  (2012, 3, 3, 2, 'increased simvastatin exposure and risk of myopathy'),
  (2013, 4, 3, 2, 'small increase in INR');

-- doc_id, details
INSERT INTO int_mono VALUES
  (2001, 'Clarithromycin strongly inhibits CYP3A4, the main route of simvastatin metabolism, and raises simvastatin levels several-fold. Concurrent use is contraindicated; suspend simvastatin during clarithromycin therapy.'),
  (2002, 'Aspirin inhibits platelet aggregation and may damage the gastric mucosa, adding to the anticoagulant effect of warfarin. If both are needed, use the lowest aspirin dose and watch for signs of bleeding.'),
  (2003, 'Amiodarone inhibits CYP2C9 and CYP3A4, slowing warfarin clearance; the effect builds over weeks and persists after amiodarone is stopped. Reduce the warfarin dose and monitor the INR closely.'),
  (2004, 'Fluconazole inhibits CYP2C9 and raises S-warfarin levels. Monitor the INR when fluconazole is started or stopped and adjust the warfarin dose.'),
  (2005, 'Amiodarone reduces the renal and non-renal clearance of digoxin (P-glycoprotein inhibition). Halve the digoxin dose when amiodarone is started and monitor digoxin levels.'),
  (2006, 'Amiodarone inhibits simvastatin metabolism. Do not exceed simvastatin 20 mg daily and report unexplained muscle pain or weakness.'),
  (2007, 'Ibuprofen taken before low-dose aspirin may block its access to platelet cyclooxygenase. Take immediate-release aspirin at least 30 minutes before ibuprofen.'),
  (2008, 'NSAIDs inhibit platelet function and can cause gastrointestinal ulceration. Avoid the combination where possible; otherwise monitor for bleeding.'),
  (2009, 'Clarithromycin inhibits P-glycoprotein and may alter gut flora that inactivate digoxin. Monitor digoxin levels and signs of toxicity.'),
  (2010, 'Both agents impair haemostasis. Monitor closely for bleeding during concurrent use.'),
  (2011, 'Digoxin has been reported to partially counteract the anticoagulant action of heparin. Heparin dose adjustment may be required.'),
  (2012, 'Fluconazole moderately inhibits CYP3A4. Consider a lower simvastatin dose and monitor for myopathy.'),
  (2013, 'Simvastatin may slightly increase the anticoagulant effect of warfarin. Check the INR when simvastatin is started or its dose changed.');

-- One filler row so the file is over 1 MB (ContentMetadataUtil.isAppHasContent deletes smaller
-- content files); zeros compress to almost nothing in the zip.
INSERT INTO padding VALUES (zeroblob(1200000));

-- Tables on route "scm" that the module's own SQL names (history/unit/*, schedule/MultipleChoiceQuestionClarifyDataTask).
-- Run once per JVM by the DB stand-in, the first time the route is used.

-- material and base unit on detail rows (BidBaseUnitHistoryUpdateService*Impl)
CREATE TABLE IF NOT EXISTS t_bid_projectentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fbaseunitid BIGINT);
CREATE TABLE IF NOT EXISTS t_bid_biddocdetail (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fbaseunitid BIGINT);
CREATE TABLE IF NOT EXISTS t_bid_projectdetail (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fbaseunitid BIGINT);
CREATE TABLE IF NOT EXISTS t_bid_bottom_projectentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fbaseunitid BIGINT);
CREATE TABLE IF NOT EXISTS t_bid_bidopen_supdetail (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fbaseunitid BIGINT);
CREATE TABLE IF NOT EXISTS t_bid_open_bottomentry (fentryid BIGINT PRIMARY KEY, fbotmaterialid BIGINT, fbotbaseunitid BIGINT);
CREATE TABLE IF NOT EXISTS t_bid_qclarifysupdetail (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fbaseunitid BIGINT);
CREATE TABLE IF NOT EXISTS t_ten_onlinebid_sd (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fbaseunitid BIGINT);
CREATE TABLE IF NOT EXISTS t_bid_bustalk_supdetail (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fbaseunitid BIGINT);
CREATE TABLE IF NOT EXISTS t_ten_onliebustalkentry_s (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fbaseunitid BIGINT);
CREATE TABLE IF NOT EXISTS t_bid_decibackdetail (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fbaseunitid BIGINT);
CREATE TABLE IF NOT EXISTS t_bid_decifinaldetail (fentryid BIGINT PRIMARY KEY, flmaterialid BIGINT, flbaseunitid BIGINT);
CREATE TABLE IF NOT EXISTS t_bid_biddec_bottomentry (fentryid BIGINT PRIMARY KEY, fbotmaterialid BIGINT, fbotbaseunitid BIGINT);

-- multi-question clarification: section rows (fid = bill pk) and their supplier rows (fentryid = section row pk)
CREATE TABLE IF NOT EXISTS t_query_sections (fentryid BIGINT PRIMARY KEY, fid BIGINT);
CREATE TABLE IF NOT EXISTS t_query_supplierentry (fdetailid BIGINT PRIMARY KEY, fentryid BIGINT);
-- their comments link them to the entries they hold in the data store (see the DB stand-in: entry, pk column, parent column)
COMMENT ON TABLE t_query_sections IS 'entry bid_multiquestclarify.bidsection fentryid fid';
COMMENT ON TABLE t_query_supplierentry IS 'entry bid_multiquestclarify.bidsection.supplierentry fdetailid fentryid';

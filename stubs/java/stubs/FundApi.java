// Stand-in for the fund server https://mobileapp.fundservice.example: the fund API under
// FPMobileWebAPI/api/ and the web pages (UBissWeb/..., FPMobileWebAPI/FundPerformance//FundPerformance,
// FPMobileWebAPI/FundComparison//FundComparison), answering from stubs/funds.json.
package stubs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.StandInServer.Reply;

public class FundApi
{
    static JSONObject data;
    static final List<JSONObject> funds = new ArrayList<>();
    static final String[] LIST_KEYS = {"FundCode", "FundShortDesc", "FundAbbreviation", "AnnualisedReturn", "Risk", "RiskCategory",
            "ShariahCompliant", "VolatilityFactorFVF", "VolatilityFactorFVC_SHORT_EN", "PerformanceDate", "AnnualisedReturn_1Y",
            "AnnualisedReturn_3Y", "AnnualisedReturn_5Y", "AnnualisedReturn_10Y", "FundCategoy", "FundCategoyName", "MMRiskLevel",
            "MMFundCategory", "SalesCharge", "DistributionPolicy", "FundSize", "SinceInception"};
    static final String[] PERIODS = {"1", "3", "5", "10"};
    static final String SESSION_EXPIRED = "Your session has expired. Please log in again.";

    static void load() throws Exception
    {
        data = StandInServer.readJson("funds.json");
        funds.clear();
        for (JSONObject f : list(data.getJSONArray("Funds")))
        {
            f.put("FundCategoyName", label("Categories", f.getString("FundCategoy")));
            f.put("RiskCategory", label("RiskLevels", f.getString("Risk")) + "(" + f.getString("Risk") + ")");
            f.put("PerformanceDate", data.getString("PerformanceDate"));
            f.put("AnnualisedReturn", f.getString("SinceInception"));
            funds.add(f);
        }
    }

    static synchronized Reply handle(String path, Map<String, String> q, Map<String, String> headers) throws Exception
    {
        if (!path.startsWith("/FPMobileWebAPI/api/"))
            return page(path, headers);
        if (!AuthApi.knownToken(headers.get("x-token")))
            return StandInServer.fault(401, SESSION_EXPIRED);
        try
        {
            String call = path.substring(20);
            JSONObject fund = fund(q.get("fundCode"));
            if (call.equals("Fund/GetFilterFundListingScreen"))
                return StandInServer.json(filters(q.get("unitTrustOrPRS")));
            if (call.equals("Fund/GetFilterFundList"))
                return StandInServer.json(search(q));
            if (call.equals("Fund/GetFundList"))
                return StandInServer.json(notes(new JSONObject().put("FundListItems", items(q, "fundType"))));
            if (call.equals("Fund/GetGlossary"))
                return StandInServer.json(data.getJSONArray("Glossary"));
            if (call.equals("Fund/GetFundComparisonDisclaimer"))
                return StandInServer.json(data.getJSONObject("ComparisonDisclaimer"));
            if (call.equals("Fund/GetInvestmentSimulatorDisclaimer"))
                return StandInServer.json(data.getJSONObject("SimulatorDisclaimer"));
            if (call.startsWith("DrawdownSimulator/"))
                return drawdown(call.substring(18), q);
            if (fund == null && call.matches("Fund/Get(FundDetail|FundDistribution|InvestmentSimulator)"))
                return StandInServer.fault(404, "No fund with code " + q.get("fundCode"));
            if (call.equals("Fund/GetFundDetail"))
                return StandInServer.json(detail(fund));
            if (call.equals("Fund/GetFundDistribution"))
            {
                JSONArray out = new JSONArray();
                for (JSONObject d : list(fund.getJSONArray("Distributions")))
                    out.put(new JSONObject(d.toString()).put("FUND_CODE", fund.getString("FundCode")));
                return StandInServer.json(out);
            }
            if (call.equals("Fund/GetInvestmentSimulator"))
                return StandInServer.json(simulate(fund, q));
            return StandInServer.fault(404, "Unknown call " + call);
        }
        catch (RuntimeException e)
        {
            return StandInServer.fault(406, "Please check the values entered.");
        }
    }

    /** Filter lists; the risk groups and category lists hold only categories that have funds of the type. */
    private static JSONObject filters(String type) throws Exception
    {
        JSONArray risks = new JSONArray().put(item("ALL", "All Risk Levels").put("FundCategoryFilter", categories(type, null)));
        for (JSONObject r : list(data.getJSONArray("RiskLevels")))
            risks.put(item(r.getString("Code"), r.getString("Description")).put("FundCategoryFilter", categories(type, r.getString("Code"))));
        JSONObject out = new JSONObject().put("RiskCategoryFilter", risks);
        for (String key : new String[]{"FundExposureFilter", "FundShariahFilters", "DistributionPolicyFilters", "FundPerformanceFilters",
                "VolatilityClassFilters", "ScreenFooter", "InvestmentSimulatorFootNote", "LipperDescription"})
            out.put(key, data.get(key));
        out.put("UTFundCategoryFilter", categories("UnitTrust", null));
        out.put("PRSFundCategoryFilter", categories("PRS", null));
        double maxCharge = 0;
        for (JSONObject f : funds)
            if (ofType(f, type))
                maxCharge = Math.max(maxCharge, Double.parseDouble(f.getString("SalesCharge")));
        return out.put("SalesCharge", String.format(Locale.US, "%.2f", maxCharge));
    }

    private static JSONArray categories(String type, String risk) throws Exception
    {
        JSONArray out = new JSONArray().put(item("ALL", "All Categories"));
        for (JSONObject c : list(data.getJSONArray("Categories")))
            for (JSONObject f : funds)
                if (f.getString("FundCategoy").equals(c.getString("Code")) && ofType(f, type) && (risk == null || risk.equals(f.getString("Risk"))))
                {
                    out.put(item(c.getString("Code"), c.getString("Description")));
                    break;
                }
        return out;
    }

    /** Search by name or by criteria; "ALL" or an absent parameter matches every fund. */
    private static JSONObject search(Map<String, String> q) throws Exception
    {
        JSONArray found = items(q, "fundCategory");
        String name = q.getOrDefault("fundNameOrAbbr", "").trim();
        String lead = name.isEmpty() ? "Filter:" : "Fund name or abbreviation:";
        StringBuilder text = new StringBuilder(lead).append(' ');
        if (name.isEmpty())
        {
            text.append("PRS".equals(q.get("unitTrustOrPRS")) ? "PRS" : "Unit Trust");
            String[][] chosen = {{"RiskLevels", "riskLevel"}, {"Categories", "fundCategory"}, {"FundExposureFilter", "foreignExposure"},
                    {"FundPerformanceFilters", "fundAge"}, {"DistributionPolicyFilters", "isRegularDistribution"}, {"VolatilityClassFilters", "volatility"}};
            for (String[] c : chosen)
                if (!label(c[0], q.get(c[1])).isEmpty())
                    text.append(", ").append(label(c[0], q.get(c[1])));
            boolean sh = "F1".equals(q.get("isShariahCompliant")), non = "F1".equals(q.get("isNonShariahCompliant"));
            if (sh != non)
                text.append(", ").append(sh ? "Shariah-compliant" : "Conventional");
            if ("true".equals(q.get("isFreeInsurance")))
                text.append(", Free Insurance");
            if ("Y".equals(q.get("epf")))
                text.append(", EPF");
        }
        else
            text.append(name);
        int n = data.getInt("TopPerformanceFund");
        JSONArray top = new JSONArray().put(item("ALL", "All Funds"));
        for (String p : PERIODS)
            top.put(item(p + "Y", "Top " + n + " by " + p + "-Year Return"));
        return notes(new JSONObject().put("FundListItems", found))
                .put("FilterDescription", text.append(" (").append(found.length()).append(found.length() == 1 ? " fund)" : " funds)").toString())
                .put("FilterIndex", lead.length())
                .put("FilterFundIndex", name.isEmpty() ? text.length() : lead.length() + 1)
                .put("TopPerformanceFund", n)
                .put("ChartFooter1", data.getString("ChartFooter1"))
                .put("HistoricalInformationNotAvailable", data.getString("HistoricalInformationNotAvailable"))
                .put("TopFundFilters", top);
    }

    private static JSONArray items(Map<String, String> q, String categoryParam) throws Exception
    {
        String name = q.getOrDefault("fundNameOrAbbr", "").trim().toLowerCase(Locale.ROOT);
        boolean sh = "F1".equals(q.get("isShariahCompliant")), non = "F1".equals(q.get("isNonShariahCompliant"));
        JSONArray out = new JSONArray();
        for (JSONObject f : funds)
        {
            String age = q.getOrDefault("fundAge", "ALL");
            if (ofType(f, q.get("unitTrustOrPRS"))
                    && (f.getString("FundShortDesc").toLowerCase(Locale.ROOT).contains(name) || f.getString("FundAbbreviation").toLowerCase(Locale.ROOT).contains(name))
                    && is(q, categoryParam, f.getString("FundCategoy"))
                    && is(q, "riskLevel", f.getString("Risk"))
                    && is(q, "foreignExposure", f.getString("ForeignExposure").equals("Nil") ? "N" : "Y")
                    && is(q, "isRegularDistribution", f.getString("DistributionPolicy").equals("Incidental") ? "N" : "Y")
                    && is(q, "volatility", f.getString("VolatilityFactorFVC_SHORT_EN"))
                    && (age.equals("ALL") || age.isEmpty() || !f.isNull("AnnualisedReturn_" + age))
                    && (sh == non || sh == "YES".equals(f.optString("ShariahCompliant")))
                    && (!"true".equals(q.get("isFreeInsurance")) || f.getString("FREE_INSURANCE").equals("Yes"))
                    && (!"Y".equals(q.get("epf")) || f.getString("EPF").equals("Y")))
                out.put(new JSONObject(f, LIST_KEYS));
        }
        return out;
    }

    private static JSONObject detail(JSONObject f) throws Exception
    {
        JSONObject d = new JSONObject(f.toString());
        d.remove("Distributions");
        if (d.isNull("ShariahCompliant"))
            d.put("ShariahCompliant", "NO");
        for (String p : PERIODS)
        {
            boolean none = f.isNull("AnnualisedReturn_" + p + "Y");
            d.put("ANNUAL_" + p + "YR", none ? "-" : f.getString("AnnualisedReturn_" + p + "Y"));
            d.put("RETURN_" + p + "YR", none ? "-" : cumulative(f.getString("AnnualisedReturn_" + p + "Y"), Double.parseDouble(p)));
        }
        double age = (date(data.getString("PerformanceDate")) - date(f.getString("LaunchDate"))) / 365.25 / 86400000;
        d.put("ANNUAL_SI", f.getString("SinceInception"));
        d.put("RETURN_SI", cumulative(f.getString("SinceInception"), age));
        d.put("NAVDate", data.getString("PerformanceDate"));
        d.put("Fund_Performance_Header", "Fund performance as at " + data.getString("PerformanceDate"));
        for (String key : new String[]{"Note1", "Note2", "VolatilityDateDescription", "CurrentFundSizeDateDescription", "IndicesDisclosure"})
            d.put(key, data.getString(key));
        return d;
    }

    /** Lump sum now plus a regular amount at the start of each period, less the sales charge, grown at each product's annual rate. */
    private static JSONObject simulate(JSONObject f, Map<String, String> q) throws Exception
    {
        double lump = number(q.get("lumpSumInvestmentAmount")), regular = number(q.get("regularInvestmentAmount"));
        double charge = Double.parseDouble(q.get("SalesCharge")) / 100; // required, unlike the amounts
        int years = (int) number(q.get("years"));
        int perYear = new int[]{12, 4, 2, 1}[(int) number(q.get("frequency"))];
        JSONObject fundRow = row(f.getString("FundShortDesc"), "IP2", Double.parseDouble(f.getString("SinceInception")), charge, lump, regular, perYear, years);
        JSONArray rows = new JSONArray().put(fundRow);
        rows.put(row("YES".equals(f.optString("ShariahCompliant")) ? "General Investment Account" : "Fixed Deposit", "IP1",
                data.getDouble("FixedDepositRate"), 0, lump, regular, perYear, years));
        if (f.getString("Type").equals("UnitTrust"))
            rows.put(row("Money Market", "IP3", data.getDouble("MoneyMarketRate"), 0, lump, regular, perYear, years));
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");
        Calendar c = Calendar.getInstance();
        String start = fmt.format(c.getTime());
        c.add(Calendar.YEAR, years);
        return new JSONObject().put("InvestmentSimulatorInvestmentResults", rows).put("InvestmentStartDate", start)
                .put("InvestmentEndDate", fmt.format(c.getTime())).put("TotalInvestment", fundRow.getString("TotalInvestment"))
                .put("NetTotalInvestment", fundRow.getString("NetTotalInvestment"));
    }

    private static JSONObject row(String product, String key, double rate, double charge, double lump, double regular, int perYear, int years) throws Exception
    {
        double growth = Math.pow(1 + rate / 100, 1.0 / perYear);
        double value = lump * (1 - charge) * Math.pow(growth, perYear * years);
        for (int k = perYear * years; k > 0; k--)
            value += regular * (1 - charge) * Math.pow(growth, k);
        double gross = lump + regular * perYear * years;
        return new JSONObject().put("InvestmentProduct", product).put("Key", key).put("TotalInvestment", money(gross))
                .put("NetTotalInvestment", money(gross * (1 - charge))).put("CurrentMarketValue", money(value))
                .put("TotalReturnValue", money(value - gross))
                .put("TotalReturnPercentage", String.format(Locale.US, "%.2f", gross == 0 ? 0 : (value - gross) / gross * 100));
    }

    /** Drawdown in retirement at the annual rate net of inflation, drawn at the end of each year. */
    private static Reply drawdown(String call, Map<String, String> q) throws Exception
    {
        double rate = (1 + number(q.get("strAnnualRate")) / 100) / (1 + number(q.get("inflation")) / 100) - 1;
        double pv = number(q.get("strPV"));
        String result;
        if (call.equals("GetPayment"))
        {
            double years = number(q.get("strNoofYear"));
            if (years <= 0)
                throw new IllegalArgumentException();
            result = money(rate == 0 ? pv / years : pv * rate / (1 - Math.pow(1 + rate, -years)));
        }
        else if (call.equals("GetYear"))
        {
            double payment = number(q.get("strPayment"));
            result = payment <= Math.max(0, pv * rate) ? "NaN"
                    : String.format(Locale.US, "%.1f", rate == 0 ? pv / payment : -Math.log(1 - pv * rate / payment) / Math.log(1 + rate));
        }
        else if (call.equals("GetPreservation"))
            result = money(Math.max(0, pv * rate));
        else
            return StandInServer.fault(404, "Unknown call " + call);
        return StandInServer.json(new JSONObject().put("Result", result));
    }

    /** Pages: public Contact Us, the landing pages, and the two chart pages with the functions the app's WebViews call. */
    private static Reply page(String path, Map<String, String> headers) throws Exception
    {
        String cookie = headers.getOrDefault("cookie", "");
        String token = headers.containsKey("x-token") ? headers.get("x-token") : headers.containsKey("key") ? headers.get("key")
                : cookie.contains("standin=") ? cookie.replaceAll(".*standin=([^;]*).*", "$1") : null;
        boolean known = AuthApi.knownToken(token);
        String body;
        if (path.equals("/UBissWeb/ContactUs"))
            return new Reply(200, "text/html", "<html><body><h3>Contact Us</h3><p>Agent hotline: 1-800-00-0000 (sample)</p><p>mail@fundservice.example</p></body></html>");
        else if (path.matches("/FPMobileWebAPI/Fund(Performance//FundPerformance|Comparison//FundComparison)"))
        {
            JSONObject series = new JSONObject();
            for (JSONObject f : funds)
            {
                JSONObject r = new JSONObject().put("SI", Double.parseDouble(f.getString("SinceInception")));
                for (String p : PERIODS)
                    if (!f.isNull("AnnualisedReturn_" + p + "Y"))
                        r.put(p + "Y", Double.parseDouble(f.getString("AnnualisedReturn_" + p + "Y")));
                series.put(f.getString("FundAbbreviation"), new JSONObject().put("code", f.getString("FundCode")).put("r", r)
                        .put("idx", Double.parseDouble(f.getString("IndexAnnualReturn"))).put("launch", date(f.getString("LaunchDate"))));
            }
            body = "<div id='c'>Chart</div><script>var F=" + series + ",END=" + date(data.getString("PerformanceDate")) + ",Y=31557600000,S={},ERR="
                    + (known ? "''" : JSONObject.quote("{\"FaultDescription\":" + JSONObject.quote(SESSION_EXPIRED) + "}")) + ";\n"
                    + "function dt(ms){var t=new Date(ms);return ('0'+t.getDate()).slice(-2)+'/'+('0'+(t.getMonth()+1)).slice(-2)+'/'+t.getFullYear();}\n"
                    + "function ms(s){var a=s.split('/');return new Date(a[2],a[1]-1,a[0]).getTime();}\n"
                    + "function AddDevice(names,x,code,p,from,to){S={names:names,code:code,p:p,from:from?ms(from):0,to:to?ms(to):END};}\n"
                    + "function cur(){for(var k in F)if(F[k].code==S.code||(S.code==''&&S.names.indexOf(F[k].code)==0))return F[k];return null;}\n"
                    + "function span(f){var e=new Date(END);if(S.p=='DR')return [S.from,S.to];if(S.p=='SI')return [f.launch,END];e.setFullYear(e.getFullYear()-parseFloat(S.p));return [e.getTime(),END];}\n"
                    + "function yrs(s){return /^[0-9]+Y$/.test(S.p)?parseFloat(S.p):(s[1]-s[0])/Y;}\n"
                    + "function GetDateRangeObj(n){var f=n?F[n]:cur();if(!S.p||!f)return '';var s=span(f);return dt(s[0])+','+dt(s[1]);}\n"
                    + "function GetFinalPointObjByName(n){var f=n=='Benchmark'?cur():F[n];if(!S.p||!f)return '';var s=span(f);"
                    + "var r=n=='Benchmark'?f.idx:f.r[S.p=='DR'?'SI':S.p];if(r==null||s[0]<f.launch)return 'NA';return ((Math.pow(1+r/100,yrs(s))-1)*100).toFixed(2);}\n"
                    + "function CheckError(){return ERR?'haserror':'';}function getErrorCode(){return ERR?'401':'';}function getErrorMessage(){return ERR;}\n"
                    + "function ShowSeries(a){}function HideSeries(a){}</script>";
        }
        else if (path.startsWith("/UBissWeb/"))
            body = known ? "<h3>Portfolio Builder</h3><p>Welcome, " + AuthApi.tokens.get(token).getString("name") + "</p>"
                    + "<p><a href='MobileTabControl/FundAnalytics'>Fund Analysis</a></p><p><a href='MobileTabControl/InvestmentSimulator'>Investment Simulator</a></p>"
                    + "<p><a href='MobileTabControl/FinancialCalculator'>Financial Calculator</a></p>"
                    : "<p>Session expired.</p><script>location.href='https://mobile.example/portal/SessionExpired';</script>";
        else
            return StandInServer.fault(404, "Not found");
        Reply r = new Reply(known ? 200 : 401, "text/html", "<html><head><meta name='viewport' content='width=device-width'></head><body>" + body + "</body></html>");
        if (known)
            r.headers = "Set-Cookie: standin=" + token + "; Path=/; Secure\r\n";
        return r;
    }

    private static boolean ofType(JSONObject f, String type) throws Exception
    {
        return !("UnitTrust".equals(type) || "PRS".equals(type)) || f.getString("Type").equals(type);
    }

    private static boolean is(Map<String, String> q, String param, String value)
    {
        String v = q.get(param);
        return v == null || v.isEmpty() || v.equals("ALL") || v.equals(value);
    }

    private static JSONObject fund(String code) throws Exception
    {
        for (JSONObject f : funds)
            if (f.getString("FundCode").equals(code))
                return f;
        return null;
    }

    private static JSONObject notes(JSONObject o) throws Exception
    {
        for (String key : new String[]{"Note1", "Note2", "Note3", "Note4"})
            o.put(key, data.getString(key));
        return o;
    }

    /** The description of a code in one of the data file's lists, or "" for ALL, empty or unknown codes. */
    private static String label(String listKey, String code) throws Exception
    {
        for (JSONObject o : list(data.getJSONArray(listKey)))
            if (o.getString("Code").equals(code) && !"ALL".equals(code))
                return o.getString("Description");
        return "";
    }

    private static JSONObject item(String code, String description) throws Exception
    {
        return new JSONObject().put("Code", code).put("Description", description);
    }

    private static List<JSONObject> list(JSONArray a) throws Exception
    {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++)
            out.add(a.getJSONObject(i));
        return out;
    }

    private static String cumulative(String annual, double years)
    {
        return String.format(Locale.US, "%.2f", (Math.pow(1 + Double.parseDouble(annual) / 100, years) - 1) * 100);
    }

    private static long date(String ddMMyyyy) throws Exception
    {
        return new SimpleDateFormat("dd/MM/yyyy").parse(ddMMyyyy).getTime();
    }

    /** A number as typed in the app, grouping commas allowed; empty is 0. */
    private static double number(String s)
    {
        return s == null || s.trim().isEmpty() ? 0 : Double.parseDouble(s.replace(",", "").trim());
    }

    private static String money(double v)
    {
        return String.format(Locale.US, "%,.2f", v);
    }
}

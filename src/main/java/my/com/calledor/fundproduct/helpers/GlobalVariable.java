package my.com.calledor.fundproduct.helpers;

import android.app.Application;

import models.FundCategory;

import java.util.List;

/**
 * The Application subclass is created once per process, so these lists stay readable from any
 * screen while the process lives.
 */
@SuppressWarnings("serial")
public class GlobalVariable extends Application {
    //can be any objects that have a global access,
    //this will save your objects in memory.
    private List<FundCategory> selectedFunds; // save your fund
    private List<FundCategory> funds;  // save available fund

  /**
   * Both getters return null until the matching setter runs. Setters keep the caller's list
   * itself, so later changes to it show here.
   */
  public List<FundCategory> getSelectedFunds() {
    return selectedFunds;
  }
public List<FundCategory> getFunds() {
    return funds;
  }

public void setSelectedFunds(List<FundCategory> selectedFunds) {
    this.selectedFunds = selectedFunds;
  }
public void setFunds(List<FundCategory> funds) {
    this.funds = funds;
  }

}

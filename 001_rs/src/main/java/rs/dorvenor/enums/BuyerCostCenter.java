package rs.dorvenor.enums;

public enum BuyerCostCenter {
}

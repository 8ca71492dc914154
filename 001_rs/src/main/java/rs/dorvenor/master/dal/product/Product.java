package rs.dorvenor.master.dal.product;

public class Product {
}

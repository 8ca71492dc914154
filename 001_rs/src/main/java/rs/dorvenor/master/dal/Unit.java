package rs.dorvenor.master.dal;

public class Unit {
}

package rs.dorvenor.master.dal.person;

public class Person {
}

-- Stand-in: the database script of update 4.
create table pension(person_id integer, amount real);

-- Stand-in: the database script of update 5.
alter table pension add column paid_on text;
